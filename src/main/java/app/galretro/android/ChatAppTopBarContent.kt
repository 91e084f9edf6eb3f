/*
 * Builds the chat screen's top app bar. The title slot hands title and subtitle to ChatAppTitle.
 * The leading menu button opens the navigation drawer, and the trailing members button sets the
 * caller-owned showMembers flag to true. That flag is only ever set to true here, so whoever reads
 * it must clear it.
 */
package app.galretro.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatAppTopBarContent(
    title: String,
    subtitle: String,
    scope: CoroutineScope,
    drawerState: DrawerState,
    showMembers: MutableState<Boolean>,
) {
    // drawerState.open() suspends while the drawer animates, so the menu click launches it in the
    // passed-in scope instead of calling it inline.
    TopAppBar(
        title = { ChatAppTitle(title = title, subtitle = subtitle) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                // The second argument is the content description that accessibility services read
                // out.
                Icon(Icons.Rounded.Menu, "Menu")
            }
        },
        actions = {
            IconButton(onClick = { showMembers.value = true }) {
                Icon(Icons.Rounded.Group, "Members")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = GcColors.Surface)
    )
}
