/*
 * Binds an AdropNativeAd to child views that the caller supplies. The set*View methods store
 * views, logging and skipping wrong types, along with optional click listeners. setNativeAd then
 * fills those views from the ad, moves the ad's controller view into the media view and starts
 * visibility watching under this view. Touch listeners on the icon, headline, advertiser and
 * call-to-action views all route to handleTouch. On a release inside the touched view, handleTouch
 * tracks a click and then calls the caller's listener or opens the destination URL. Views must be
 * set before setNativeAd, and destroy stops watching and drops every reference.
 */
package io.adrop.ads.nativeAd

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.AppUtils
import app.imageloader.ImageLoader
import adrop.nativead.AdClickTracker
import adrop.nativead.AdVisibilityWatcher
import ads.di.ServiceContainer
import app.logging.Logger
import model.AdEvent

class AdropNativeAdView(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs) {
    private val logger = Logger(AdropNativeAdView::class.java)
    private var iconView: View? = null
    private var headlineView: View? = null
    private var bodyView: View? = null
    private var mediaView: AdropMediaView? = null
    private var advertiserView: View? = null
    private var callToActionView: View? = null
    private var iconClickListener: OnClickListener? = null
    private var headlineClickListener: OnClickListener? = null
    private var advertiserClickListener: OnClickListener? = null

    public fun setIconView(view: View, listener: OnClickListener? = null) {
        // Only an ImageView is kept, but the listener below is stored either way, so a rejected
        // view still replaces the previous listener.
        if (view is ImageView) iconView = view
        else logger.log("$view cannot be cast to ImageView")
        iconClickListener = listener
    }

    public fun setHeadLineView(view: View, listener: OnClickListener? = null) {
        if (view is TextView) headlineView = view
        else logger.log("$view cannot be cast to TextView")
        headlineClickListener = listener
    }

    public fun setBodyView(view: View) {
        if (view is TextView) bodyView = view
        else logger.log("$view cannot be cast to TextView")
    }

    public fun setMediaView(view: AdropMediaView) {
        mediaView = view
    }

    public fun setAdvertiserView(view: View, listener: OnClickListener? = null) {
        if (view is TextView) advertiserView = view
        else logger.log("$view cannot be cast to TextView")
        advertiserClickListener = listener
    }

    public fun setCallToActionView(view: View) {
        // A Button is a TextView subclass, so it passes this check too.
        if (view is TextView) {
            callToActionView = view
        } else {
            logger.log("$view cannot be cast to Button or TextView")
        }
    }

    private fun setIcon(ad: AdropNativeAd) {
        iconView?.apply {
            if (this is ImageView) {
                ImageLoader.loadImage(this, ad.getIcon())
            }
            // The handler returns true, which consumes the whole gesture, so the view's own click
            // handling never runs and clicks arrive only through handleTouch.
            setOnTouchListener { v, event -> onIconTouch(this@AdropNativeAdView, ad, v, event) }
        }
    }

    private fun setHeadLine(ad: AdropNativeAd) {
        headlineView?.apply {
            val text = ad.getHeadline()
            if (this is TextView) {
                setText(text)
            }
            setOnTouchListener { v, event -> onHeadlineTouch(this@AdropNativeAdView, ad, v, event) }
        }
    }

    companion object {
        fun onIconTouch(
            self: AdropNativeAdView,
            ad: AdropNativeAd,
            v: View,
            e: MotionEvent
        ) : Boolean {
            self.handleTouch(v, e, ad, self.iconClickListener)
            return true
        }
        fun onHeadlineTouch(
            self: AdropNativeAdView,
            ad: AdropNativeAd,
            v: View,
            e: MotionEvent
        ) : Boolean {
            self.handleTouch(v, e, ad, self.headlineClickListener)
            return true
        }
        fun onAdvertiserTouch(
            self: AdropNativeAdView,
            ad: AdropNativeAd,
            v: View,
            e: MotionEvent
        ) : Boolean {
            self.handleTouch(v, e, ad, self.advertiserClickListener)
            return true
        }
        // Buttons still get the event so they can show their pressed state
        fun onCallToActionTouch(
            self: AdropNativeAdView,
            ad: AdropNativeAd,
            v: View,
            e: MotionEvent
        ) : Boolean {
            self.handleTouch(v, e, ad, null)
            // Other TextViews consume the gesture like the other handlers. For a Button the event
            // continues to its own touch handling after handleTouch has already run.
            return v !is Button
        }
    }

    private fun setMedia(ad: AdropNativeAd) {
        // For a destroyed ad the media view is left as it was.
        if (ad.isDestroyed()) return

        // A View can have only one parent, so the controller view is detached from any earlier
        // media view first. Without this, addView would throw IllegalStateException.
        val parent: ViewParent? = ad.adController.parent
        if (null != parent) {
            (parent as ViewGroup).removeView(ad.adController)
        }
        mediaView?.let {
            // Clearing first leaves the media view holding only this ad's controller view.
            it.removeAllViews()
            it.addView(ad.adController)
        }
    }

    private fun setAdvertiser(ad: AdropNativeAd) {
        advertiserView?.apply {
            val text = ad.getAdvertiser()
            if (this is TextView) {
                setText(text)
            }
            setOnTouchListener { v, event -> onAdvertiserTouch(this@AdropNativeAdView, ad, v, event) }
        }
    }

    private fun setCallToAction(ad: AdropNativeAd) {
        callToActionView?.apply {
            val text = ad.getCallToAction()
            if (this is TextView) {
                setText(text)
            }
            setOnTouchListener { v, event -> onCallToActionTouch(this@AdropNativeAdView, ad, v, event) }
        }
    }

    public fun setNativeAd(ad: AdropNativeAd) {
        // Nothing is bound for a destroyed ad, not even visibility watching. Views set after this
        // call stay empty until setNativeAd runs again.
        if (ad.isDestroyed()) return

        setIcon(ad)
        setHeadLine(ad)

        bodyView?.apply {
            val text = ad.getBody()
            if (this is TextView) {
                setText(text)
            }
        }

        setMedia(ad)

        setAdvertiser(ad)
        setCallToAction(ad)

        // The watcher is keyed on this view, and destroy stops it with the same key.
        ServiceContainer.get().analyticsLazy.value
            .startWatching(this, AdVisibilityWatcher(this, ad))
    }

    public fun destroy() {
        ServiceContainer.get().analyticsLazy.value
            .stopWatching(this)
        iconView = null
        headlineView = null
        bodyView = null
        mediaView = null
        advertiserView = null
        callToActionView = null
        iconClickListener = null
        headlineClickListener = null
        advertiserClickListener = null
    }

    // A release inside the touched view's bounds counts as a click
    fun handleTouch(v: View, e: MotionEvent, ad: AdropNativeAd, listener: OnClickListener?) {
        if (e.action == MotionEvent.ACTION_UP) {
            // MotionEvent x and y are relative to the view, so the bounds start at 0,0. A 200x80
            // view gives Rect(0,0,200,80), and a release at (150,90) falls outside and is ignored.
            // contains excludes the right and bottom edges.
            val rect = Rect(0, 0, v.right - v.left, v.bottom - v.top)
            if (rect.contains(e.x.toInt(), e.y.toInt())) {
                val ac = ad.adController
                // Without an ad id no click is tracked, but the listener or URL below still runs.
                ac.ad?.adId?.let {
                    // The click tracker and AD_CLICK event run only when clickHandled is
                    // false, and only if the ad has an id.
                    if (!ac.clickHandled) {
                        val sc = ServiceContainer.get()
                        sc.cache.launch { AdClickTracker.track(sc, ac, it) }
                        ac.reportEvent(AdEvent.AD_CLICK, null)
                    }
                }
                // With no caller listener, which is always the case for call-to-action, the
                // destination URL opens. Otherwise only the caller's listener gets the click.
                if (listener == null) {
                    AppUtils.openUrl(this.context, ad.getDestinationURL())
                } else {
                    listener.onClick(v)
                }
            }
        }
    }
}
