/*
 * Accepts server, user, password and display-name values and ignores them all.
 */
package app.galretro.android

object LoginScreenNoOpFields : (String, String, String, String) -> Unit {
    override fun invoke(server: String, user: String, password: String, displayName: String) {}
}
