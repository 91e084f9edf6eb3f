/*
 * Each poll copies the client's own-transmit flag into state, then returns speaking user IDs.
 */
package app.galretro.android

class VoiceSpeakingPoll(private val activity: MainActivity) : () -> Set<Long> {
    override fun invoke(): Set<Long> {
        activity.state.selfTransmitting = activity.client.voiceSelfTransmitting()
        // toSet drops repeated IDs, so a list like 4, 4, 9 becomes the set 4, 9.
        return activity.client.voiceSpeaking().toSet()
    }
}
