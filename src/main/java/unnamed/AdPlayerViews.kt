package unnamed

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.StyledPlayerView

/** The video players of rewarded ads, by the ad's txId. */
internal object AdPlayerViews {
    val playerViews = HashMap<String, StyledPlayerView>()

    /** Prepares a player for the video at url, replacing any that txId had. */
    fun create(context: Context, txId: String, url: String) {
        // Frees the old player before its map entry is overwritten.
        release(txId)
        playerViews[txId] = StyledPlayerView(context).apply {
            useController = false
            player = ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                // Prepares and buffers the video without starting playback.
                prepare()
            }
        }
    }

    fun release(txId: String) {
        // An unknown txId does nothing.
        playerViews.remove(txId)?.let {
            it.player?.release()
            // Detached so the view holds no released player.
            it.player = null
        }
    }
}
