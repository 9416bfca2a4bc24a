package io.adrop.ads

import ads.di.ServiceContainer
import android.app.Application

/**
 * The library's start: an app calls initialize once, before it loads any ad.
 */
object Adrop {
    /**
     * isProduction may run on a thread other than the one that called initialize.
     */
    @Volatile
    private var production = false

    /**
     * A later call replaces both the flag and the application.
     */
    fun initialize(application: Application, production: Boolean) {
        this.production = production
        ServiceContainer.get().context = application
    }

    fun isProduction(): Boolean = production
}
