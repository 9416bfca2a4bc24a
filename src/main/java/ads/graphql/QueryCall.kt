/*
 * Describes the Config query to Apollo: its name, its document and that document's hash, the root
 * field, how the variables are written and how the answer is read. serializeVariables writes
 * QueryInput as the input variable, which the document declares required. QueryDataAdapter turns
 * the config object into a Configuration.
 */
package ads.graphql

import app.api.Configuration
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import input.QueryInput
import typeadapter.writeFields
import types.AdRequestRootType

/** GraphQL Config query: the remote config of the app. */
data class QueryCall(val input: QueryInput) : Query<QueryData> {
    override fun name(): String = "Config"
    override fun rootField(): CompiledField = CompiledField.Builder("data", AdRequestRootType).build()
    /** SHA-256 of document(). */
    override fun id(): String = "81fdd847baced06b1a1811b449df06e7f647aa01d4de2a9ada6db48c946eebb5"
    override fun document(): String = "query Config(${'$'}input: ConfigInput!) { config(input: ${'$'}input) { tag macro enabled } }"

    override fun adapter(): Adapter<QueryData> = QueryDataAdapter.obj()

    /**
     * Unlike SendEvent's variables, input is always written, matching the non-null ConfigInput! in
     * the document.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("input")
        writer.beginObject()
        // App id, uid and device id are always present. acceptLanguage and isProduction keep the
        // caller's Optional.
        writer.writeFields(
            customScalarAdapters,
            "adropAppId" to Optional.present(input.adropAppId),
            "uid" to Optional.present(input.uid),
            "deviceId" to Optional.present(input.deviceId),
            "acceptLanguage" to input.acceptLanguage,
            "isProduction" to input.isProduction,
        )
        writer.endObject()
    }
}

/** The config, or null when the server has none. */
data class QueryData(val a: Configuration?) : Query.Data

private object QueryDataAdapter : Adapter<QueryData> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): QueryData {
        var config: Configuration? = null
        while (reader.hasNext()) {
            // Names other than config are skipped with their values.
            if (reader.nextName() != "config") {
                reader.skipValue()
                continue
            }
            // For example, {"tag":"<div>","macro":null,"enabled":true} gives
            // Configuration("<div>", null, true). A missing key gives null, and a wrongly typed
            // value throws ClassCastException.
            val map = NullableAnyAdapter.fromJson(reader, customScalarAdapters) as Map<*, *>?
            config = map?.let { Configuration(it["tag"] as String?, it["macro"] as String?, it["enabled"] as Boolean?) }
        }
        // With no config name in the answer, the result is QueryData(null).
        return QueryData(config)
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: QueryData) {
        writer.name("config")
        // A null config is written as a JSON null.
        NullableAnyAdapter.toJson(writer, customScalarAdapters, value.a?.let { mapOf("tag" to it.tag, "macro" to it.macro, "enabled" to it.enabled) })
    }
}
