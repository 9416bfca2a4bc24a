/*
 * Holds one call's result: the Apollo response, or null with a refresh flag or an error code.
 */
package app.api

import com.apollographql.apollo3.api.ApolloResponse
import io.adrop.ads.model.AdropErrorCode

internal data class AdropResponse constructor(
    val response:  ApolloResponse<*>?,
    val refresh: Boolean?,
    val errorCode: AdropErrorCode?
)
