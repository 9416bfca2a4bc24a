/*
 * Describes the SendEvent mutation to Apollo: its name, its document and that document's hash, the
 * root field, how the variables are written and how the answer is read. serializeVariables turns
 * the MutationInput into the data variable. MutationDataAdapter reads sendEvent's result into
 * MutationData.
 */
package ads.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import input.MutationInput
import typeadapter.writeFields

/** GraphQL SendEvent mutation: one event of an ad, answered with its result ("ok"). */
data class MutationCall(val data: Optional<MutationInput?>) : Mutation<MutationData> {
    override fun name(): String = "SendEvent"
    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()
    /** SHA-256 of document(). */
    override fun id(): String = "f450d01de8d5dddbe5109be1e5687afbe33d80c1c4381fc1babe037d8bd3eaa0"
    /**
     * The dollar signs go in through a template, since a bare $ would start a Kotlin string
     * template.
     */
    override fun document(): String = "mutation SendEvent(${'$'}data: EventInput) { sendEvent(data: ${'$'}data) { result } }"

    /**
     * obj() opens and closes the response object around MutationDataAdapter, which then sees only
     * the names inside it.
     */
    override fun adapter(): Adapter<MutationData> = MutationDataAdapter.obj()

    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        // Absent, or present with a null value, writes no data variable at all.
        val event = data.getOrNull() ?: return
        writer.name("data")
        writer.beginObject()
        // The three required fields are wrapped in Optional.present, while blurHash passes on the
        // caller's own Optional unchanged.
        writer.writeFields(
            customScalarAdapters,
            "adropAppId" to Optional.present(event.adropAppId),
            "eventType" to Optional.present(event.eventType),
            "blurHash" to event.blurHash,
            "timeMillis" to Optional.present(event.timeMillis),
        )
        writer.endObject()
    }
}

/** sendEvent's answer: a.a is its result. */
data class MutationData(val a: Result?) : Mutation.Data {
    data class Result(val a: String?)
}

private object MutationDataAdapter : Adapter<MutationData> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): MutationData {
        var result: MutationData.Result? = null
        while (reader.hasNext()) {
            // Any name other than sendEvent is skipped with its whole value.
            if (reader.nextName() != "sendEvent") {
                reader.skipValue()
                continue
            }
            // A JSON null gives a null map, and so a null Result. A non-object value fails the
            // cast.
            val map = NullableAnyAdapter.fromJson(reader, customScalarAdapters) as Map<*, *>?
            result = map?.let { MutationData.Result(it["result"] as String?) }
        }
        // If sendEvent never appears, the answer is MutationData(null).
        return MutationData(result)
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: MutationData) {
        writer.name("sendEvent")
        // A null result is written as a JSON null under sendEvent.
        NullableAnyAdapter.toJson(writer, customScalarAdapters, value.a?.let { mapOf("result" to it.a) })
    }
}
