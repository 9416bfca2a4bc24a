/*
 * The SendEvent variables; only blurHash may be left Absent.
 */
package input

import com.apollographql.apollo3.api.Optional

data class MutationInput(
    val adropAppId: String,
    val eventType: String,
    val blurHash: Optional<String?> = Optional.Absent,
    val timeMillis: Long,
)
