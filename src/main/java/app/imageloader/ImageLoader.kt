package app.imageloader

import ads.di.ServiceContainer
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.URL

object ImageLoader {
    /** Fetches the image off the main thread and sets it on view there. */
    fun loadImage(view: ImageView, url: String) {
        // An empty URL loads nothing.
        if (url.isEmpty()) return
        val sdk = ServiceContainer.get()
        sdk.cache.launch {
            try {
                // If the data cannot be decoded, the bitmap is null, and setting it clears the
                // view's image.
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                sdk.mainExecutor.execute { view.setImageBitmap(bitmap) }
            } catch (e: Exception) {
                AppUtils.log.log("image $url failed. $e")
            }
        }
    }
}
