/*
 * Fills a lazy list with an online section and, only when non-empty, an offline section, each a
 * count header followed by one row per user.
 */
package app.galretro.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import app.galretro.core.UserInfo

/** Builder for the Members-sheet [LazyColumn]'s sections. */
class MembersSheetLazyContent(
    private val online: List<UserInfo>,
    private val offline: List<UserInfo>,
    private val loader: ImageLoader,
    private val onUserTap: (UserInfo) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The online header always appears, even with no users, showing for example "ONLINE - 0".
        lazyColumn.item { MemberSectionHeader("ONLINE - ${online.size}") }
        // Every row in both sections shares the same loader and tap callback.
        lazyColumn.items(online) { info -> MemberRow(info, loader, onUserTap) }
        if (offline.isNotEmpty()) {
            lazyColumn.item { MemberSectionHeader("OFFLINE - ${offline.size}") }
            lazyColumn.items(offline) { info -> MemberRow(info, loader, onUserTap) }
        }
    }
}
