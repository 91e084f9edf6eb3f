/*
 * Accepts a selected server profile and does nothing with it.
 */
package app.galretro.android

object LoginScreenOnSelect : (ServerProfile) -> Unit {
    override fun invoke(profile: ServerProfile) {}
}
