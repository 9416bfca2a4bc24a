/*
 * The Config variables: app id, uid and device id are required, and the other two may be Absent.
 */
package input

import com.apollographql.apollo3.api.Optional

data class QueryInput(
    val adropAppId: String,
    val uid: String,
    val deviceId: String,
    val acceptLanguage: Optional<String?> = Optional.Absent,
    val isProduction: Optional<Boolean?> = Optional.Absent,
)
