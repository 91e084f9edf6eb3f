package app.galretro.android

import app.galretro.core.ChannelInfo

/**
 * Click handler that joins the given voice channel.
 */
class DrawerChannelJoin(
    private val onJoinVoice: (Long) -> Unit,
    private val channel: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        // The channel is fixed at construction; only its id is passed.
        onJoinVoice(channel.id)
    }
}
