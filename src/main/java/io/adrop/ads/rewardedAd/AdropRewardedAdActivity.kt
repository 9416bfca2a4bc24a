/*
 * Full-screen activity that shows a rewarded ad. It attaches the cached web view and video player
 * for one transaction id, `tid`, which is taken from the launch intent. Events go back to the
 * caller through a `ResultReceiver` as result code 1001, with an `adrop_rewarded_action` value.
 * The lifecycle methods keep audio focus, playback and a once-per-second progress timer in step:
 * they start on resume and stop on pause. Foreground and background timestamps are kept in the
 * activity's private preferences.
 */
package io.adrop.ads.rewardedAd

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import ads.di.ServiceContainer
import app.ads.RewardedPlayerListener
import app.ads.RewardedProgressTask
import app.ads.RewardedWebView
import app.webview.AdWebViews
import app.webview.BaseWebView
import java.util.Timer
import unnamed.AdPlayerViews

internal class AdropRewardedAdActivity : AppCompatActivity() {

    /**
     * Parent view into which the player and web view are added, in that order.
     */
    var container: ViewGroup? = null
    var resultReceiver: ResultReceiver? = null
    /**
     * Key shared by `AdWebViews` and `AdPlayerViews`. It stays empty if the intent carries no
     * transaction id.
     */
    var tid: String = ""
    /**
     * When true, resuming seeks the player to its end instead of restarting progress tracking, and
     * the back button is no longer blocked.
     */
    var isCompleted: Boolean = false
    /**
     * Volume to restore on unmute. It is set when muting or on permanent focus loss, and only from
     * a non-zero volume.
     */
    var savedVolume: Float = 0f

    var audioManager: AudioManager? = null
    var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    var audioFocusRequest: AudioFocusRequest? = null

    var progressTimer: Timer? = null
    var playerListener: RewardedPlayerListener? = null

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // If `super.onCreate` or `initView` throws, the caller gets action 3004. It gets it only
        // if `resultReceiver` was already read from the intent before the failure.
        try {
            super.onCreate(savedInstanceState)
            initView(savedInstanceState)
        } catch (e: Exception) {
            resultReceiver?.send(
                1001,
                Bundle().apply { putInt("adrop_rewarded_action", 3004) }
            )
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Shifts the stored foreground start forward by the time spent in the background. For
        // example, start 1000, background at 5000 and resume at 9000 store 9000 − 4000 = 5000.
        // After `initView` clears both keys, start and stop are both 0, so `now` is stored.
        val now = System.currentTimeMillis()
        val start = getPreferences(MODE_PRIVATE).getLong(PREFS_FOREGROUND_KEY, 0)
        val stop = getPreferences(MODE_PRIVATE).getLong(PREFS_BACKGROUND_KEY, 0)
        getPreferences(MODE_PRIVATE).edit(commit = true) {
            putLong(PREFS_FOREGROUND_KEY, now - (stop - start))
            remove(PREFS_BACKGROUND_KEY)
        }

        val player = AdPlayerViews.playerViews[tid]?.player
        if (isCompleted) {
            // Seeking to the duration keeps the final frame on screen rather than replaying.
            player?.apply { seekTo(duration); play() }
        } else {
            requestAudioFocus()
            AdPlayerViews.playerViews[tid]?.player?.play()
            // With no player there is nothing to track, so any leftover timer is cancelled. An
            // existing timer is not replaced, so only one ever runs.
            if (player == null) {
                progressTimer?.cancel()
                progressTimer = null
            } else if (progressTimer == null) {
                val timer = Timer()
                progressTimer = timer
                timer.schedule(RewardedProgressTask(player, this), 0, 1000)
            }
        }
    }

    override fun onPause() {
        // Focus, timer and playback are stopped before `super.onPause`. The background time is
        // then written synchronously so that `onResume` can read it.
        abandonAudioFocus()
        progressTimer?.cancel()
        progressTimer = null
        AdPlayerViews.playerViews[tid]?.player?.pause()

        super.onPause()

        getPreferences(MODE_PRIVATE).edit(commit = true) {
            putLong(PREFS_BACKGROUND_KEY, System.currentTimeMillis())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        resultReceiver = null
        container?.removeAllViews()
        // The cached player outlives this activity, so it lets go of the listener that holds it.
        playerListener?.let { AdPlayerViews.playerViews[tid]?.player?.removeListener(it) }
    }

    override fun onBackPressed() {
        // Back is ignored only while the video is unfinished and both the web view and the player
        // are cached. Otherwise it closes the ad exactly as `closeAd` does.
        val wv: BaseWebView? = AdWebViews.webViews[tid]
        val player = AdPlayerViews.playerViews[tid]

        // Disable back presses while the video is running
        if (!isCompleted && wv != null && player != null) {
            return
        }

        resultReceiver?.send(
            1001,
            Bundle().apply { putInt("adrop_rewarded_action", 3002) }
        )
        finish()

        AdWebViews.scheduleDestroy(tid)
        AdPlayerViews.release(tid)
    }

    // endregion

    // region Init

    fun initView(savedInstanceState: Bundle?) {
        // Locks the orientation the activity started in, so a rotation cannot recreate it mid-ad.
        // Undefined orientations fall back to portrait.
        requestedOrientation = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(io.adrop.ads.R.layout.activity_adrop_rewarded_ad)

        container = findViewById(io.adrop.ads.R.id.rewarded_container)

        resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra("rewarded_result_receiver", ResultReceiver::class.java)
        else
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("rewarded_result_receiver")

        // The unit id lookup is discarded; the video named by the web data's <source src> gets a
        // player registered under tid.
        intent.extras?.let { ext ->
            ext.getString("rewarded_unit_id")
            tid = ext.getString("rewarded_tx_id").orEmpty()
            // Takes the first `<source src="...">` value in the web data as the video URL. If
            // there is no match, no player is created and the ad runs with the web view alone.
            Regex("<source\\s+src=\"([^\"]+)\"")
                .find(ext.getString("rewarded_web_data").orEmpty())
                ?.groupValues?.get(1)
                ?.let { AdPlayerViews.create(this, tid, it) }
        }

        // 1) Set up the video player
        setupPlayers()

        // 2) Attach the ad web view and its listeners
        (AdWebViews.webViews[tid] as RewardedWebView?)?.let { wv ->
            container?.addView(wv)
            wv.setOnClickRequestedListener { url ->
                sendOpenUrl(this, url)
            }
            wv.setOnCloseRequestedListener {
                closeAd()
            }
            wv.setOnRewardRequestedListener { earnType, earnAmount ->
                sendReward(this, earnType, earnAmount)
            }
            wv.setOnMuteRequestedListener { isMuted ->
                setMuted(isMuted)
            }
        }

        // Only a fresh start sends 3003 and then 3000 and resets the timing keys. A recreation
        // with saved state skips all three.
        if (savedInstanceState == null) {
            resultReceiver?.send(
                1001,
                Bundle().apply { putInt("adrop_rewarded_action", 3003) }
            )

            resultReceiver?.send(
                1001,
                Bundle().apply { putInt("adrop_rewarded_action", 3000) }
            )

            // Clear any old pref data
            getPreferences(MODE_PRIVATE).edit(commit = true) {
                remove(PREFS_FOREGROUND_KEY)
                remove(PREFS_BACKGROUND_KEY)
            }
        }
    }

    /**
     * The audio manager is fetched before the early return, so the focus calls still have a
     * manager when there is no player. The focus listener, however, is set only when a player
     * exists.
     */
    fun setupPlayers() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        val player = AdPlayerViews.playerViews[tid] ?: return
        container?.addView(player)
        // Keeps a reference to the listener so that `onDestroy` can remove it from the shared
        // player.
        player.player?.addListener(RewardedPlayerListener(this).also { playerListener = it })

        // On permanent focus loss, playback continues but muted. The prior volume is saved for
        // unmuting; a loss while already muted keeps the volume saved before.
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                player.player?.playWhenReady = true
                // On a loss while already muted, the volume is 0, so the earlier saved volume is
                // kept.
                if (player.player?.volume != 0f) savedVolume = player.player?.volume ?: 0f
                player.player?.volume = 0f
            }
        }

        // If the video has already finished, jump to its last frame.
        val exoPlayer = AdPlayerViews.playerViews[tid]?.player
        if (isCompleted) {
            exoPlayer?.apply {
                seekTo(duration)
                play()
            }
        } else {
            requestAudioFocus()
            AdPlayerViews.playerViews[tid]?.player?.play()

            if (exoPlayer == null) {
                progressTimer?.cancel()
                progressTimer = null
            } else if (progressTimer == null) {
                val timer = Timer()
                progressTimer = timer
                timer.schedule(RewardedProgressTask(exoPlayer, this), 0, 1000)
            }
        }
    }

    // endregion

    // region Mute / Audio Focus

    fun setMuted(isMuted: Boolean) {
        // Runs on the main thread through the container's main executor, as the focus listener.
        ServiceContainer.get().mainExecutor.execute {
            val player = AdPlayerViews.playerViews[tid] ?: return@execute
            if (isMuted) {
                // Saves the volume only when nothing is saved yet. Muting twice in a row therefore
                // keeps the first, non-zero volume.
                if (savedVolume == 0f) savedVolume = player.player?.volume ?: 0f
                player.player?.volume = 0f
                abandonAudioFocus()
            } else {
                // Restores the saved volume. If none was ever saved, this sets the volume to 0.
                player.player?.volume = savedVolume
                requestAudioFocus()
            }
        }
    }

    /**
     * On API 26 and above, a focus request is built only if `setupPlayers` created a focus
     * listener. Without a player, no focus is requested on those versions.
     */
    fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val usage = AudioAttributes.USAGE_MEDIA
            val contentType = AudioAttributes.CONTENT_TYPE_MUSIC
            val attributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(contentType)
                .build()
            // The request is rebuilt on each call, so `abandonAudioFocus` always releases the most
            // recent one.
            audioFocusRequest = audioFocusListener?.let {
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(it)
                    .build()
            }
            if (audioFocusRequest != null) {
                audioManager?.requestAudioFocus(audioFocusRequest!!)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    /**
     * On API 26 and above, the request stored by `requestAudioFocus` must be abandoned. If it was
     * never built, nothing is abandoned.
     */
    fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager?.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(null)
        }
    }

    // endregion

    // region Close

    fun closeAd() {
        // The caller is notified before `finish`. The cached web view and player are then released
        // for this transaction id.
        resultReceiver?.send(
            1001,
            Bundle().apply { putInt("adrop_rewarded_action", 3002) }
        )
        finish()

        AdWebViews.scheduleDestroy(tid)
        AdPlayerViews.release(tid)
    }

    // endregion

    companion object {
        var sequence = 0

        private const val PREFS_FOREGROUND_KEY = "rewarded_activity_foreground"
        private const val PREFS_BACKGROUND_KEY = "rewarded_activity_background"

        /**
         * Action 3001 carries the URL the web view asked to open. The URL may be null.
         */
        private fun sendOpenUrl(activity: AdropRewardedAdActivity, url: String?) {
            activity.resultReceiver?.send(
                1001,
                Bundle().apply {
                    putInt("adrop_rewarded_action", 3001)
                    putString("adrop_rewarded_open_url", url)
                }
            )
        }

        /**
         * Action 3005 passes the earn type and amount from the web view unchanged.
         */
        private fun sendReward(
            activity: AdropRewardedAdActivity,
            earnType: Int,
            earnAmount: Int
        ) {
            activity.resultReceiver?.send(
                1001,
                Bundle().apply {
                    putInt("adrop_rewarded_action", 3005)
                    putInt("adrop_rewarded_earn_type", earnType)
                    putInt("adrop_rewarded_earn_amount", earnAmount)
                }
            )
        }
    }
}
