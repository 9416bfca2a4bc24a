/*
 * Describes the RequestAd GraphQL query for Apollo: its name, document text, root field
 * selections, the AdResponseAdapter that parses results into AdDataResponse, and how the input
 * variable is written.
 */
package ads.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import adapter.AdResponseAdapter
import input.AdRequestInput
import selections.RequestAdSelections
import types.AdRequestRootType
import typeadapter.AdRequestInputAdapter

/** GraphQL RequestAd 쿼리 */
data class RequestAdQuery(val input: AdRequestInput) : Query<AdDataResponse> {
    override fun name(): String = "RequestAd"
    override fun rootField(): CompiledField = CompiledField.Builder("data", AdRequestRootType).selections(RequestAdSelections).build()
    override fun id(): String = "d948450c65264dcb527e045e7099996dada05ea9639d1cd923311998fb3bbcbd"
    /**
     * ${'$'} yields a literal dollar sign, so $input stays a GraphQL variable instead of a Kotlin
     * string template.
     */
    override fun document(): String = "query RequestAd(${'$'}input: AdRequest!) { requestAd(input: ${'$'}input) { id adId status html template txId webData webViewKey icon cover headline body advertiser advertiserURL callToAction destinationURL } }"

    override fun adapter(): Adapter<AdDataResponse> = AdResponseAdapter.obj()

    /**
     * Writes the single variable under the name input as the JSON of AdRequestInput. This name
     * must match $input in the document.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
        writer.name("input")
        AdRequestInputAdapter.obj().toJson(writer, customScalarAdapters, input)
    }
}
