package app.galretro.android

class PickMedia(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // The picker offers only images and videos; the result goes to mediaPicker's registered
        // callback.
        activity.mediaPicker.launch(
            androidx.activity.result.PickVisualMediaRequest(
                androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo,
            ),
        )
    }
}
