/*
 * Serializes an AdRequestInput into GraphQL variable JSON. toJson pairs each field name with its
 * Optional value, and writeFields writes only the present ones, so an absent field is left out
 * rather than written as null. The adapter only writes: reading the input back throws.
 */
package typeadapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import input.AdRequestInput

object AdRequestInputAdapter : Adapter<AdRequestInput> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AdRequestInput =
        throw IllegalStateException("Input type used in output position")

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AdRequestInput) {
        // geo is nested. When present, it becomes a map holding only its present latitude and
        // longitude, so a geo with only latitude set writes just latitude. An absent geo passes
        // through unchanged and is skipped.
        val geo = value.geo.getOrNull()
        // adropAppId is wrapped as present, so it is always written.
        writer.writeFields(
            customScalarAdapters,
            "adropAppId" to Optional.present(value.adropAppId),
            "adType" to value.adType,
            "platform" to value.platform,
            "timezone" to value.timezone,
            "countryCode" to value.countryCode,
            "os" to value.os,
            "device" to value.device,
            "geo" to if (geo == null) value.geo else Optional.present(
                listOf("latitude" to geo.latitude, "longitude" to geo.longitude)
                    .filter { it.second is Optional.Present }.associate { it.first to it.second.getOrNull() }
            ),
            "sdkVersion" to value.sdkVersion,
            "bundleId" to value.bundleId,
            "isPortrait" to value.isPortrait,
            "timeMillis" to value.timeMillis,
        )
    }
}

/** Writes each present field of an input object; absent ones are left out of the JSON. */
internal fun JsonWriter.writeFields(customScalarAdapters: CustomScalarAdapters, vararg fields: Pair<String, Optional<Any?>>) {
    for ((name, value) in fields) {
        if (value is Optional.Present) {
            name(name)
            NullableAnyAdapter.toJson(this, customScalarAdapters, value.value)
        }
    }
}
