/*
 * Builds GraphQL inputs for three server calls and sends each through ApiClient's retrying
 * executor. queryConfig unwraps the configuration and throws when no response came back,
 * queryInitialization returns the raw AdropResponse for the caller to inspect, and sendEvent
 * reduces the mutation reply to a success flag. Identifiers are read from ServiceContainer.get()
 * at call time, so the container must be ready first.
 */
package app.api

import ads.di.ServiceContainer
import ads.graphql.MutationCall
import ads.graphql.MutationData
import ads.graphql.QueryCall
import ads.graphql.QueryData
import ads.graphql.RequestAdQuery
import com.apollographql.apollo3.api.Optional
import input.AdRequestInput
import input.GeoLocation
import input.MutationInput
import input.QueryInput
import app.imageloader.AppConstants
import app.imageloader.AppUtils
import io.adrop.ads.Adrop
import model.AdEvent

internal class AdropRepository {

    /**
     * The Apollo client inside reads the server URL from the container when this repository is
     * constructed.
     */
    private val client = ApiClient()

    suspend fun queryConfig(): Configuration? {
        val container = ServiceContainer.get()
        val appUid = container.config.appId
        val authId = container.config.uid
        // Only the SHA-256 digest of the device id is sent in this query.
        val data =  QueryInput(
            adropAppId = appUid,
            uid = authId,
            deviceId = AppUtils.sha256(container.config.deviceId),
            acceptLanguage = Optional.present(AppConstants.language),
            isProduction = Optional.present(Adrop.isProduction())
        )


        val queryCall = QueryCall(data)
        val result = client.executeWithRetry(client.apolloClient.query(queryCall))
        // A failed call or an error answer throws, so ConfigFetcher keeps the current config; a
        // configuration of null comes back as null.
        return (checkNotNull(result.response) { "config query failed: ${result.errorCode}" }.dataAssertNoErrors as QueryData).a
    }

    suspend fun queryInitialization(unitId: String): AdropResponse {
        val appContext = ServiceContainer.get().context
        // Any orientation other than landscape counts as portrait, including an undefined one or
        // missing resources.
        val isPortrait = appContext.resources?.configuration?.orientation !=
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // The time is stamped when the request is built, and bundleId is left absent, so it is
        // omitted from the input.
        val queryCall = RequestAdQuery(
            input = AdRequestInput(
                adropAppId = ServiceContainer.get().config.appId,
                adType = Optional.present(unitId),
                platform = Optional.present(AppConstants.platform),
                timezone = Optional.present(AppConstants.timeZone),
                countryCode = Optional.present(AppConstants.countryCode),
                os = Optional.present(AppConstants.osVersion),
                device = Optional.present(AppConstants.deviceModel),
                geo = Optional.present(
                    GeoLocation(
                        latitude = Optional.present(AppConstants.latitude.toDouble()),
                        longitude = Optional.present(AppConstants.longitude.toDouble())
                    )

                ),
                sdkVersion = Optional.present(AppConstants.appVersion),
                bundleId = Optional.Absent,
                isPortrait = Optional.present(isPortrait),
                timeMillis = Optional.present(System.currentTimeMillis())
            )
        )

        // A failed call comes back with a null response plus the refresh flag or error code, not
        // an exception.
        return client.executeWithRetry(client.apolloClient.query(queryCall))
    }

    suspend fun sendEvent(type: AdEvent, adId: String?, unitId: String?): Boolean {
        // Non-blank ids are joined by "@": "a1" and "u1" give "a1@u1", "a1" and null give "a1",
        // and two nulls give an empty string.
        val blur = arrayOf(adId, unitId)
            .filterNotNull()       // Remove nulls (if any)
            .filter { it.isNotBlank() }  // Remove empty or blank strings
            .joinToString("@")
        val mutationCall =
            MutationCall(data = Optional.present(MutationInput(
                adropAppId = ServiceContainer.get().config.appId,
                eventType = type.name,
                blurHash = Optional.present(blur),
                timeMillis = System.currentTimeMillis()))
            )
        val response = client.executeWithRetry(client.apolloClient.mutation(mutationCall))
        // True only when the reply carries the nested value "ok"; a null response, a missing field
        // or any other value gives false.
        return (response.response?.data as MutationData?)?.a?.a == "ok"
    }
}
