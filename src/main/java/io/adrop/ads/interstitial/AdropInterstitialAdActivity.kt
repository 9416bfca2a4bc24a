/*
 * A full-screen activity that displays a prebuilt interstitial view, found in `AdWebViews` by
 * transaction id. It reports lifecycle events through a `ResultReceiver`, always as result code
 * 1000 with an action int in the bundle. Codes 2003 and 2000 are sent on first creation, 2001 when
 * a URL is opened, 2002 on close and 2004 when creation fails. Activity preferences hold the
 * foreground start and background timestamps. `onBackPressed` uses them to measure visible time
 * without the time spent paused. Every close path finishes the activity and schedules the
 * transaction's web view for destruction.
 */
package io.adrop.ads.interstitial

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import interstitial.ClickListener
import interstitial.CloseListener
import app.ads.ui.InterstitialView
import app.webview.AdWebViews
import io.adrop.ads.R

class AdropInterstitialAdActivity : AppCompatActivity() {

    var txId: String = ""

    var container: FrameLayout? = null

    var resultReceiver: ResultReceiver? = null

    /**
     * If setup throws before `resultReceiver` is read from the intent, the 2004 event is sent to
     * nobody, though the activity still finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            initialize(savedInstanceState)
        } catch (e: Exception) {
            val bundle = Bundle()
            bundle.putInt("Adrop_Interstitial_Action", 2004)
            resultReceiver?.send(1000, bundle)
            finish()
        }
    }

    /**
     * Example: foreground 1000, paused at 5000, resumed at 9000. The stored start becomes 9000 −
     * 4000 = 5000, so visible time keeps counting from the 4000 ms already spent. After
     * `initialize` clears both keys, each reads 0 and the start becomes now.
     */
    override fun onResume() {
        super.onResume()

        val now = System.currentTimeMillis()
        val foreground = getPreferences(MODE_PRIVATE).getLong("interstitial_activity_foreground", 0L)
        val background = getPreferences(MODE_PRIVATE).getLong("interstitial_activity_background", 0L)
        // shift the foreground start by the time spent in the background
        getPreferences(MODE_PRIVATE).edit(commit = true) {
            putLong("interstitial_activity_foreground", now - (background - foreground))
            remove("interstitial_activity_background")
        }
    }

    /**
     * This timestamp is consumed and removed by the next `onResume`.
     */
    override fun onPause() {
        super.onPause()

        val now = System.currentTimeMillis()
        getPreferences(MODE_PRIVATE).edit(commit = true) {
            putLong("interstitial_activity_background", now)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        this.resultReceiver = null
        container?.removeAllViews()
    }

    /**
     * `super` is never called, so a back press before the threshold is swallowed. A missing
     * foreground key defaults to now, giving a difference of 0.
     */
    override fun onBackPressed() {
        val webView =
            AdWebViews.webViews[txId]

        val now = System.currentTimeMillis()
        val fgStart = getPreferences(MODE_PRIVATE).getLong("interstitial_activity_foreground", now)
        val diff = now - fgStart
        // back closes only after 30 seconds in the foreground, or when there is no ad view
        if (diff >= 30000L || webView == null) {
            val bundle = Bundle()
            bundle.putInt("Adrop_Interstitial_Action", 2002)
            resultReceiver?.send(1000, bundle)

            finish()

            AdWebViews.scheduleDestroy(this.txId)
        }
    }

    fun initialize(savedInstanceState: Bundle?) {
        // Locks the orientation the activity opened in: landscape stays user-landscape, and
        // anything else is forced to portrait.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        this.setContentView(R.layout.activity_adrop_interstitial_ad)

        container = this.findViewById(R.id.interstitial_container)

        resultReceiver =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("interstitial_result_receiver", ResultReceiver::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("interstitial_result_receiver")
            }

        intent.extras?.let {
            it.getString("interstitial_unit_id")
            // A missing transaction id becomes an empty string, which is then used as the lookup
            // and destroy key.
            this.txId = it.getString("interstitial_tx_id") ?: ""
        }

        // A null lookup leaves the container empty. A stored view of another type makes the cast
        // throw, which `onCreate` turns into a 2004 event.
        val webView = AdWebViews.webViews[txId]
        (webView as InterstitialView?)?.let { v ->
            container?.addView(v)
            v.setOnClickRequestedListener(ClickListener(this))
            v.setOnCloseRequestedListener(CloseListener(this))
        }

        // Runs only on fresh creation, not recreation from saved state. So 2003 then 2000 are sent
        // once, and the timers reset once per display.
        if (savedInstanceState == null) {
            val loadedBundle = Bundle()
            loadedBundle.putInt("Adrop_Interstitial_Action", 2003)
            resultReceiver?.send(1000, loadedBundle)

            val bundle = Bundle()
            bundle.putInt("Adrop_Interstitial_Action", 2000)
            resultReceiver?.send(1000, bundle)

            getPreferences(MODE_PRIVATE).edit(commit = true) {
                remove("interstitial_activity_foreground")
                remove("interstitial_activity_background")
            }
        }
    }

    /**
     * Same result as the back-press close, but without the 30-second check.
     */
    fun close() {
        val bundle = Bundle()
        bundle.putInt("Adrop_Interstitial_Action", 2002)
        resultReceiver?.send(1000, bundle)
        finish()
        AdWebViews.scheduleDestroy(txId)
    }

    companion object {
        @JvmStatic
        fun sendOpenUrl(activity: AdropInterstitialAdActivity, url: String?) {
            val bundle = Bundle()
            bundle.putInt("Adrop_Interstitial_Action", 2001)
            bundle.putString("Adrop_Interstitial_Open_Url", url)
            activity.resultReceiver?.send(1000, bundle)
        }

        @JvmField
        var instanceCount = 0
    }
}
