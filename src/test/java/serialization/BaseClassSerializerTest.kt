/*
 * Checks BaseClassSerializer with a module that registers String as the only polymorphic subclass
 * of Any. Serializing a String writes the subclass's serial name and then the value. An Int, which
 * is not registered, is refused with SerializationException.
 */
package serialization

import com.sytaro.zefoynew.TestSupport
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseClassSerializerTest {
    @Before fun setUp() = TestSupport.freshProcess()

    // No format library is on the class path: this encoder writes down each value it is given.
    @OptIn(ExperimentalSerializationApi::class)
    private class Recorder(override val serializersModule: SerializersModule) : AbstractEncoder() {
        val values = mutableListOf<Any>()
        // AbstractEncoder sends every primitive encode call, encodeString included, to
        // encodeValue, so values lists each written element in order.
        override fun encodeValue(value: Any) { values += value }
    }

    private val module = SerializersModule { polymorphic(Any::class) { subclass(String.serializer()) } }

    @Test
    fun writesTheSubclassNameThenTheValue() {
        val recorder = Recorder(module)
        BaseClassSerializer(Any::class).serialize(recorder, "hi")
        // kotlin.String is the serial name that String.serializer() uses.
        assertEquals(listOf<Any>("kotlin.String", "hi"), recorder.values)
    }

    @Test
    fun aSubclassOutsideThePolymorphicScopeIsRejected() {
        assertThrows(SerializationException::class.java) { BaseClassSerializer(Any::class).serialize(Recorder(module), 5) }
    }
}
