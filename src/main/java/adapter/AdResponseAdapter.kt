/*
 * Converts RequestAd's JSON answer to and from AdDataResponse through Apollo's Adapter interface.
 * AdResponseAdapter walks the names of the answer and hands requestAd to AdDataAdapter wrapped in
 * nullable(), so a JSON null becomes a null ad. AdDataAdapter reads the ad object whole as a
 * generic map and picks fields by name, so key order and extra keys do not matter.
 */
package adapter

import ads.graphql.AdData
import ads.graphql.AdDataResponse
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable

/** Reads RequestAd's `requestAd` field; the fields it knows are those RequestAdQuery selects. */
object AdResponseAdapter : Adapter<AdDataResponse> {
    /**
     * Only reads names with hasNext and nextName and never begins or ends an object, so the caller
     * must already be inside the enclosing object. If requestAd is absent the ad stays null, and
     * if it repeats the last one wins.
     */
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AdDataResponse {
        var ad: AdData? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "requestAd" -> ad = AdDataAdapter.nullable().fromJson(reader, customScalarAdapters)
                else -> reader.skipValue()
            }
        }
        return AdDataResponse(ad)
    }

    /**
     * Writes the requestAd field's name and value only, with no surrounding object, mirroring
     * fromJson.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AdDataResponse) {
        writer.name("requestAd")
        AdDataAdapter.nullable().toJson(writer, customScalarAdapters, value.ad)
    }
}

internal object AdDataAdapter : Adapter<AdData> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AdData {
        // nullable() has already taken care of a JSON null, so any value that reaches here but is
        // not an object fails this cast with ClassCastException.
        val map = AnyAdapter.fromJson(reader, customScalarAdapters) as Map<*, *>
        // A missing key gives null, and a non-string value throws. Status is read as any Number
        // and truncated by toInt, so 3.9 becomes 3.
        fun text(name: String) = map[name] as String?
        return AdData(
            id = text("id"),
            adId = text("adId"),
            status = (map["status"] as Number?)?.toInt(),
            html = text("html"),
            template = text("template"),
            txId = text("txId"),
            webData = text("webData"),
            webViewKey = text("webViewKey"),
            icon = text("icon"),
            cover = text("cover"),
            headline = text("headline"),
            body = text("body"),
            advertiser = text("advertiser"),
            advertiserUrl = text("advertiserURL"),
            callToAction = text("callToAction"),
            destinationUrl = text("destinationURL"),
        )
    }

    /**
     * Writes every key, null values included. It uses the same advertiserURL and destinationURL
     * spellings that fromJson reads, so a round trip keeps both.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AdData) {
        AnyAdapter.toJson(writer, customScalarAdapters, with(value) {
            mapOf(
                "id" to id, "adId" to adId, "status" to status, "html" to html, "template" to template,
                "txId" to txId, "webData" to webData, "webViewKey" to webViewKey, "icon" to icon,
                "cover" to cover, "headline" to headline, "body" to body, "advertiser" to advertiser,
                "advertiserURL" to advertiserUrl, "callToAction" to callToAction,
                "destinationURL" to destinationUrl,
            )
        })
    }
}
