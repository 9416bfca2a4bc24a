/*
 * Describes the requestAd field for the Apollo runtime. It is selected on type Ad, and its input
 * argument is bound to the input variable. It lists the sixteen scalar fields read back from the
 * ad.
 */
package selections

import com.apollographql.apollo3.api.CompiledArgument
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledIntType
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CompiledStringType
import com.apollographql.apollo3.api.CompiledVariable
import com.apollographql.apollo3.api.ObjectType

/** RequestAd's selection set, field for field as in RequestAdQuery's document. */
val RequestAdSelections: List<CompiledSelection> = listOf(
    CompiledField.Builder("requestAd", ObjectType.Builder("Ad").build())
        .arguments(listOf(CompiledArgument.Builder("input", CompiledVariable("input")).build()))
        .selections(
            listOf(
                "id", "adId", "status", "html", "template", "txId", "webData", "webViewKey", "icon", "cover",
                "headline", "body", "advertiser", "advertiserURL", "callToAction", "destinationURL",
            ).map {
                // Every field is typed String except status, the only Int.
                CompiledField.Builder(it, if (it == "status") CompiledIntType else CompiledStringType).build()
            }
        )
        .build()
)
