package app.galretro.android

import android.content.Context
import android.widget.ImageView

/** Creates the ImageView that shows an animated image. */
object AnimatedImageViewFactory : (Context) -> ImageView {
    override fun invoke(ctx: Context): ImageView = ImageView(ctx).apply {
        // adjustViewBounds lets the view resize to keep the image's aspect ratio under FIT_CENTER.
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
}
