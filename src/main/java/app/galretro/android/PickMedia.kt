/*
 * Opens the activity's registered media picker, offering images and videos only.
 */
package app.galretro.android

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class PickMedia(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // mediaPicker must already be registered by the activity before this call can launch it.
        activity.mediaPicker.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageAndVideo,
            ),
        )
    }
}
