/*
 * Variables of an ad request and its geo position, held as Apollo Optional values. Only adropAppId
 * is required. Every other field defaults to Optional.Absent, which Apollo keeps apart from a
 * present null.
 */
package input

import com.apollographql.apollo3.api.Optional

data class AdRequestInput(
    val adropAppId: String,
    val adType: Optional<String?> = Optional.Absent,
    val platform: Optional<String?> = Optional.Absent,
    val timezone: Optional<String?> = Optional.Absent,
    val countryCode: Optional<String?> = Optional.Absent,
    val os: Optional<String?> = Optional.Absent,
    val device: Optional<String?> = Optional.Absent,
    val geo: Optional<GeoLocation?> = Optional.Absent,
    val sdkVersion: Optional<String?> = Optional.Absent,
    val bundleId: Optional<String?> = Optional.Absent,
    val isPortrait: Optional<Boolean?> = Optional.Absent,
    val timeMillis: Optional<Long?> = Optional.Absent,
)

/**
 * Either coordinate may be absent on its own.
 */
data class GeoLocation(
    val latitude: Optional<Double?> = Optional.Absent,
    val longitude: Optional<Double?> = Optional.Absent,
)
