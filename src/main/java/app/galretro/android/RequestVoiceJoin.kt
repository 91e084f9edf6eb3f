/*
 * Callback that forwards a voice channel ID to the activity's join request.
 */
package app.galretro.android

class RequestVoiceJoin(private val activity: MainActivity) : (Long) -> Unit {
    override fun invoke(channelId: Long) {
        activity.requestVoiceJoin(channelId)
    }
}
