// Extends kotlinx.serialization's AbstractPolymorphicSerializer, whose constructor is internal.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package serialization

import kotlin.reflect.KClass
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.internal.AbstractPolymorphicSerializer

/**
 * The opt-in is needed because AbstractPolymorphicSerializer is an internal serialization API.
 */
@OptIn(InternalSerializationApi::class)
class BaseClassSerializer(override val baseClass: KClass<Any>) : AbstractPolymorphicSerializer<Any>() {

    /**
     * With PUBLICATION, concurrent first reads may each build the descriptor, but every caller
     * then sees the one value stored first.
     */
    override val descriptor: SerialDescriptor by lazy(LazyThreadSafetyMode.PUBLICATION) {
        buildSerialDescriptor("kotlinx.serialization.PolymorphicSerializer",
            PolymorphicKind.OPEN
        ) {
            // Element 0 carries the class name as a plain string.
            element("type", String.serializer().descriptor)
            // The value is contextual because its layout depends on which subclass is encoded.
            element("value", buildSerialDescriptor("kotlinx.serialization.Polymorphic", SerialKind.CONTEXTUAL))
        }
    }

    /**
     * The descriptor never mentions baseClass, so only this string tells two instances apart.
     */
    override fun toString(): String {
        return "kotlinx.serialization.PolymorphicSerializer(baseClass: $baseClass)"
    }
}
