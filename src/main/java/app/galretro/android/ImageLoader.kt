package app.galretro.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galretro.core.GcClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches images through the client and keeps them in memory until [clear]. */
class ImageLoader(private val client: () -> GcClient) {
    private val byteCache = ConcurrentHashMap<String, ByteArray>()
    private val bitmapCache = ConcurrentHashMap<String, ImageBitmap>()

    /** The bytes at [url], or null when the fetch fails. */
    suspend fun bytes(url: String): ByteArray? {
        byteCache[url]?.let { return it }
        val data = withContext(Dispatchers.IO) {
            try {
                client().fetch(url)
            } catch (e: Exception) {
                null
            }
        } ?: return null
        byteCache[url] = data
        return data
    }

    /** The decoded image at [url], or null when the fetch or the decoding fails. */
    suspend fun bitmap(url: String): ImageBitmap? {
        bitmapCache[url]?.let { return it }
        val data = bytes(url) ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        } ?: return null
        return bitmap.asImageBitmap().also { bitmapCache[url] = it }
    }

    fun clear() {
        byteCache.clear()
        bitmapCache.clear()
    }
}

/** The image at [url]; an empty box of the same modifier while it loads or when it fails. */
@Composable
fun UrlImage(
    url: String,
    loader: ImageLoader,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val image by produceState<ImageBitmap?>(null, url, loader) { value = loader.bitmap(url) }
    val loaded = image
    if (loaded != null) {
        Image(loaded, contentDescription, modifier, contentScale = contentScale)
    } else {
        Box(modifier.background(GcColors.SurfaceHigh))
    }
}

/**
 * A round avatar: the image at [url] when there is one, else a circle in [color] ("#RRGGBB",
 * GcColors.Accent when missing or unreadable) with the first letter of [name]. A new [version]
 * loads the image again.
 */
@Composable
fun Avatar(
    url: String?,
    name: String,
    color: String?,
    loader: ImageLoader,
    size: Dp = 36.dp,
    version: Int = 0,
) {
    val image by produceState<ImageBitmap?>(null, url, loader, version) {
        value = url?.let { loader.bitmap(it) }
    }
    val loaded = image
    val shape = Modifier.size(size).clip(CircleShape)
    if (loaded != null) {
        Image(loaded, name, shape, contentScale = ContentScale.Crop)
    } else {
        Box(shape.background(parseHexColor(color) ?: GcColors.Accent), contentAlignment = Alignment.Center) {
            Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.45f).sp)
        }
    }
}

/** "#RRGGBB" (the "#" optional) as an opaque colour; null for anything else. */
fun parseHexColor(hex: String?): Color? {
    val digits = hex?.removePrefix("#") ?: return null
    if (digits.length != 6 || !digits.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
    return Color(0xFF000000 or digits.toLong(16))
}
