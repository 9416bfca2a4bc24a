package app.ads

import app.webview.AdWebViews
import com.google.android.exoplayer2.Player
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity
import java.util.TimerTask

/**
 * Each tick tells the ad's page how far the video has played, by calling the page's
 * `adropProgress(positionMs, durationMs)` where it defines one.
 */
internal class RewardedProgressTask(
    private val player: Player,
    private val activity: AdropRewardedAdActivity,
) : TimerTask() {
    /**
     * Timer ticks run off the main thread, so the web view is touched only on the UI thread.
     */
    override fun run() = activity.runOnUiThread {
        // Before the length is known the player reports a negative duration, which is sent as 0.
        val duration = player.duration.coerceAtLeast(0)
        // If no web view is kept under activity.tid, the tick does nothing.
        AdWebViews.webViews[activity.tid]?.evaluateJavascript(
            "window.adropProgress && adropProgress(${player.currentPosition}, $duration)", null
        )
    }
}
