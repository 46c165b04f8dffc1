/*
 * Defines a holder that pairs a string tag with a nullable string value.
 */
package app.support

class TaggedValue(
    @JvmField val tag: String,
    @JvmField val value: String?,
)
