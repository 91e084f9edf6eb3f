/*
 * Binds a fixed user, so each invocation calls onMessage with that user.
 */
package app.galretro.android

import app.galretro.core.UserInfo

class ProfileMessageAction(private val onMessage: (UserInfo) -> Unit, private val user: UserInfo) : () -> Unit {
    override fun invoke() {
        onMessage(user)
    }
}
