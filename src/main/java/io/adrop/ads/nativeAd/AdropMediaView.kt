package io.adrop.ads.nativeAd

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Where AdropNativeAdView puts the native ad's own page. */
class AdropMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs)
