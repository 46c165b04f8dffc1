package app.support

/** The part of a work spec the constraint controllers read. */
class WorkSpec(@JvmField val constraints: Constraints) {
    class Constraints(
        @JvmField val requiresCharging: Boolean,
        @JvmField val requiresDeviceIdle: Boolean,
        @JvmField val requiresBatteryNotLow: Boolean,
        @JvmField val networkType: Int,
    )
}
