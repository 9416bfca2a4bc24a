/*
 * Wraps an Apollo GraphQL client and runs calls with an Authorization header, retries and error
 * mapping. executeWithRetry retries failed tries with growing delays, then maps the outcome to an
 * AdropResponse. Network and unexpected failures give ERROR_CODE_NETWORK, while HTTP failures give
 * a refresh flag read from the exposed error body.
 */
package app.api

import ads.di.ServiceContainer
import com.apollographql.apollo3.ApolloCall
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Operation
import com.apollographql.apollo3.exception.ApolloHttpException
import com.apollographql.apollo3.exception.ApolloNetworkException
import com.apollographql.apollo3.network.okHttpClient
import io.adrop.ads.model.AdropErrorCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry
import app.logging.Logger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

internal class ApiClient {

    private val log: Logger = Logger(ApiClient::class.java)

    private val maxRetries = 3L
    private val retryDelayMillis = 1000L  // Initial delay before retrying
    /**
     * Three retries with doubling waits of 1000, 2000 and 4000 ms, so at most four tries.
     */
    private val backoffFactor = 2.0 // Exponential growth for retries

    private fun proceedRequest(it: Interceptor.Chain): Response {
        val newRequest = it.request().newBuilder().build()
        val response = it.proceed(newRequest)
        return response
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun isAuthIdError(it: ApolloHttpException): Boolean {
        return try {
            // The body is a one-shot stream, so it is read once here and closed; a later read will
            // not see it again.
            val json = it.body?.use { body -> body.readUtf8() } ?: "{}"
            val jsonObj = JSONObject(json)
            // A missing body, malformed JSON or no errors array all end in the catch and give
            // false.
            val errors = jsonObj.getJSONArray("errors")
            // Only the first error's message is compared with the literal "!auid".
            return if (errors.length() > 0) errors.getJSONObject(0).get(
                "message"
            ) == "!auid" else false
        } catch (e: Exception) {
            false
        }
    }

    val apolloClient: ApolloClient = ApolloClient.Builder()
        .serverUrl(ServiceContainer.get().config.serverUrl)
        .okHttpClient(OkHttpClient.Builder().addInterceptor {
            proceedRequest(it)
        }.build())
        .httpExposeErrorBody(true)
        .build()

    suspend fun <D : Operation.Data> executeWithRetry(call: ApolloCall<D>): AdropResponse {
        val newCall = call.addHttpHeader("Authorization", ServiceContainer.get().config.authToken())
        // delayTime is captured by the retry lambda, so within one call each retry waits longer
        // than the one before.
        var delayTime = retryDelayMillis
        return try {
            val result = newCall.toFlow()
            .retry(maxRetries) {
                // A failed try's exposed error body is closed before the next try.
                (it as? ApolloHttpException)?.body?.close()
                delay(delayTime)
                log.log("retrying request in ${delayTime}ms.")
                delayTime = (delayTime * backoffFactor).toLong()
                true
            }.first()
            // refresh is false and errorCode null on success, even if the response carries GraphQL
            // errors.
            AdropResponse(result, false,null)
        } catch (e: ApolloNetworkException) {
            AdropResponse(null, false, AdropErrorCode.ERROR_CODE_NETWORK)
        } catch (e: ApolloHttpException) {
            // Only HTTP failures can set refresh, and they leave errorCode null.
            return AdropResponse(null, isAuthIdError(e), null)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops instead of receiving a
            // network error.
            throw e
        } catch (e: Exception) {
            return AdropResponse(null, false, AdropErrorCode.ERROR_CODE_NETWORK)
        }
    }
}
