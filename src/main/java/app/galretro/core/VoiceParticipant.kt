/*
 * A mutable record of one voice participant: user id, name, and mute and deafen flags.
 */
package app.galretro.core

data class VoiceParticipant (
    var `userId`: kotlin.Long, 
    var `name`: kotlin.String, 
    var `isMuted`: kotlin.Boolean, 
    var `isDeafened`: kotlin.Boolean
) {
    companion object
}
