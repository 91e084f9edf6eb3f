/*
 * Accepts a server profile to edit and does nothing with it.
 */
package app.galretro.android

object LoginScreenOnEdit : (ServerProfile) -> Unit {
    override fun invoke(profile: ServerProfile) {}
}
