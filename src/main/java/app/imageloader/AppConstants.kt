package app.imageloader

import ads.di.ServiceContainer
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import app.logging.Logger
import java.util.Locale
import java.util.TimeZone

/**
 * What an ad request says of the device and the app, read when it is asked for.
 */
object AppConstants {
    val log = Logger(AppConstants::class.java)

    /**
     * These are getters, so each read sees the current locale, time zone and build values.
     */
    val language: String get() = Locale.getDefault().language
    val countryCode: String get() = Locale.getDefault().country
    val timeZone: String get() = TimeZone.getDefault().id
    const val platform = "android"
    val osVersion: String get() = Build.VERSION.RELEASE
    val deviceModel: String get() = Build.MODEL

    /** The app's package name. */
    val appName: String get() = ServiceContainer.get().context.packageName
    val appVersion: String get() = AppVersionName()

    // The last known position, only where the app holds a location permission; 0 otherwise.
    private val location: Location?
        get() = try {
            // PASSIVE_PROVIDER returns an existing fix and never requests a new one.
            val manager = ServiceContainer.get().context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
    /**
     * The value is 0.0 when there is no fix or no permission.
     */
    val latitude: Double get() = location?.latitude ?: 0.0
    val longitude: Double get() = location?.longitude ?: 0.0
}
