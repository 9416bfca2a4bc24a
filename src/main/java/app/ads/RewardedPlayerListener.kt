package app.ads

import com.google.android.exoplayer2.Player
import io.adrop.ads.rewardedAd.AdropRewardedAdActivity

/** Marks the rewarded video completed when it ends, which lets back close the ad. */
internal class RewardedPlayerListener(private val activity: AdropRewardedAdActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only the end of playback matters, so pauses and buffering change nothing.
        if (playbackState != Player.STATE_ENDED) return
        activity.isCompleted = true
        // The timer stops together with the video, so the page gets no further progress ticks.
        activity.progressTimer?.cancel()
        activity.progressTimer = null
    }
}
