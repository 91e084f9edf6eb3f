package app.galretro.android

import app.galretro.core.ChannelInfo

/**
 * Click handler for a channel row in the drawer: selects that channel.
 */
class DrawerChannelSelect(
    private val onSelect: (ChatTarget) -> Unit,
    private val channel: ChannelInfo,
) : () -> Unit {
    override fun invoke() {
        // The channel is fixed at construction; only its id reaches onSelect.
        onSelect(ChatTarget.Channel(channel.id))
    }
}
