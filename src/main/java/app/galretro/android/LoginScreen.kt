package app.galretro.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign in or register on a server, or pick one of the saved servers: quick connect with its
 * stored token, or forget it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LoginScreen(
    status: String,
    profiles: List<ServerProfile>,
    onQuickConnect: (ServerProfile) -> Unit,
    onForget: (ServerProfile) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    onConnect: (String, String, String) -> Unit,
    onFieldsChanged: (String, String, String, String) -> Unit = LoginScreenNoOpFields,
    onEdit: (ServerProfile) -> Unit = LoginScreenOnEdit,
    onSelect: (ServerProfile) -> Unit = LoginScreenOnSelect,
) {
    var server by rememberSaveable { mutableStateOf("") }
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var registerMode by rememberSaveable { mutableStateOf(false) }
    val serverList = remember(profiles) { profiles.toMutableStateList() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.gc_logo), contentDescription = null, modifier = Modifier.size(96.dp))
        OutlinedTextField(
            server,
            { server = it; onFieldsChanged(server, user, password, displayName) },
            Modifier.fillMaxWidth(),
            label = { Text("Server") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            user,
            { user = it; onFieldsChanged(server, user, password, displayName) },
            Modifier.fillMaxWidth(),
            label = { Text("Username") },
            singleLine = true,
        )
        OutlinedTextField(
            password,
            { password = it; onFieldsChanged(server, user, password, displayName) },
            Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (registerMode) {
            OutlinedTextField(
                displayName,
                { displayName = it; onFieldsChanged(server, user, password, displayName) },
                Modifier.fillMaxWidth(),
                label = { Text("Display name (optional)") },
                singleLine = true,
            )
        }
        Button(
            onClick = {
                if (registerMode) onRegister(server, user, password, displayName)
                else onConnect(server, user, password)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (registerMode) "Register" else "Connect")
        }
        TextButton(onClick = { registerMode = !registerMode }) {
            Text(if (registerMode) "I have an account" else "Create an account")
        }
        Text(status, color = GcColors.TextSecondary)

        if (serverList.isNotEmpty()) {
            Text("Saved servers", Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleSmall)
        }
        serverList.forEach { profile ->
            Row(
                Modifier.fillMaxWidth().combinedClickable(
                    onClick = {
                        server = profile.server
                        user = profile.username
                        onFieldsChanged(server, user, password, displayName)
                        onSelect(profile)
                    },
                    onLongClick = { onEdit(profile) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(profile.server, color = GcColors.TextPrimary)
                    Text(profile.username, color = GcColors.TextSecondary)
                }
                if (profile.token != null) {
                    TextButton(onClick = { onQuickConnect(profile) }) { Text("Quick connect") }
                }
                IconButton(onClick = ForgetServerAction(onForget, profile, serverList)) {
                    Icon(Icons.Filled.Delete, contentDescription = "Forget ${profile.server}")
                }
            }
        }
    }
}
