package app.galretro.android

/** Whether the engine is online or reconnecting. */
enum class ConnState {
    ONLINE,
    RECONNECTING,
}
