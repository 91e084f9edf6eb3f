package app.galretro.android

import android.content.Context
import androidx.core.content.edit

/**
 * Saved servers and app settings in SharedPreferences. Each saved server is listed in the
 * "servers" set and keeps its username, token and last channel under keys suffixed with the
 * server address.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private fun servers(): Set<String> = prefs.getStringSet("servers", null) ?: emptySet()

    fun get(server: String): ServerProfile? {
        if (server !in servers()) return null
        return ServerProfile(
            server,
            prefs.getString("user:$server", "") ?: "",
            prefs.getString("token:$server", null),
            if (prefs.contains("channel:$server")) prefs.getLong("channel:$server", 0) else null,
        )
    }

    /** Saved servers, sorted by address. */
    fun profiles(): List<ServerProfile> = servers().sorted().mapNotNull { get(it) }

    fun upsert(profile: ServerProfile) {
        val server = profile.server
        prefs.edit {
            // A copy: the set SharedPreferences returns must not be changed.
            putStringSet("servers", servers() + server)
            putString("user:$server", profile.username)
            if (profile.token != null) putString("token:$server", profile.token) else remove("token:$server")
            if (profile.lastChannelId != null) putLong("channel:$server", profile.lastChannelId)
            else remove("channel:$server")
        }
    }

    fun setToken(server: String, token: String) = prefs.edit { putString("token:$server", token) }

    fun clearToken(server: String) = prefs.edit { remove("token:$server") }

    fun setLastChannel(server: String, id: Long) = prefs.edit { putLong("channel:$server", id) }

    fun remove(server: String) = prefs.edit {
        putStringSet("servers", servers() - server)
        remove("user:$server")
        remove("token:$server")
        remove("channel:$server")
    }

    var lastServer: String?
        get() = prefs.getString("last_server", null)
        set(value) = prefs.edit { putString("last_server", value) }

    // Another JVM name: lastServer's setter already takes setLastServer(String).
    @JvmName("rememberLastServer")
    fun setLastServer(server: String) {
        lastServer = server
    }

    var autoplayGifs: Boolean
        get() = prefs.getBoolean("autoplay_gifs", false)
        set(value) = prefs.edit { putBoolean("autoplay_gifs", value) }

    val pttEnabled: Boolean get() = prefs.getBoolean("ptt_enabled", false)

    /** 60 when unset, as in AppState. */
    val vadSensitivity: Int get() = prefs.getInt("vad_sensitivity", 60)

    fun setPttEnabled(enabled: Boolean) = prefs.edit { putBoolean("ptt_enabled", enabled) }

    fun setVadSensitivity(value: Int) = prefs.edit { putInt("vad_sensitivity", value) }
}
