/*
 * Stores the GIF autoplay choice in both the live UI state and the persistent store.
 */
package app.galretro.android

class SetAutoplayGifs(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.state.autoplayGifs = enabled
        activity.store.autoplayGifs = enabled
    }
}
