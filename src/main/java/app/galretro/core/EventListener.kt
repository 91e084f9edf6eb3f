package app.galretro.core

/** Receives the engine's events, on the engine's own thread. */
public interface EventListener {

    fun `onEvent`(`event`: CoreEvent)

    companion object
}
