package app.galretro.core

// The cleaner interface for Object finalization code to run.
//
// The cleaner registers objects and returns cleanables.
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    /**
     * cleanUpTask must not reference value, or value can never become unreachable.
     */
    fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): Cleanable

    companion object
}
