/*
 * Fetches the remote config through the repository of ServiceContainer and stores its tag, macro
 * and enabled flag in ServiceConfig, along with the current time. Invoking the object is the same
 * as calling fetch. A null response or null fields fall back to built-in defaults, so a call that
 * succeeds with no data still stamps the time and sets enabled to true.
 */
package config

import ads.di.ServiceContainer
import kotlinx.coroutines.CancellationException

internal class ConfigFetcher(
    private val service: ServiceContainer,
    private val config: ServiceConfig,
) : suspend () -> Unit {

    override suspend fun invoke() = fetch()

    /**
     * Errors are logged and swallowed, so a failed fetch leaves the current config untouched; a
     * cancellation still stops the coroutine.
     */
    suspend fun fetch() {
        try {
            val response = service.adRepository.queryConfig()

            // remote config 정보를 Preference 에 저장한다.
            config.setTag(response?.tag ?: "<!DOCTYPE html><html><head><meta charset='utf-8'><meta http-equiv='imagetoolbar' content='no'><meta http-equiv='imagetoolbar' content='false'><meta name='robots' content='noindex'><meta name='robots' content='nofollow'><meta name='robots' content='noarchive'><meta name='robots' content='nosnippet'><meta name='robots' content='noodp'><meta name='viewport' content='width=device-width,height=device-height,initial-scale=1'><base target='_top'><title>Example Banner</title><style>button,html,p{margin:0;padding:0}body{min-width:100%;width:1px;margin:0;padding:0;background-color:transparent;font-family:-apple-system,BlinkMacSystemFont,'Apple SD Gothic Neo',Helvetica,'\ub9d1\uc740 \uace0\ub515','Malgun Gothic','\ub3cb\uc6c0',Dotum,sans-serif;font-size:12px;line-height:1.5;text-align:center;position:relative}body img{border:0;vertical-align:top}a{text-decoration:none;color:inherit}.creative{display:block;overflow:hidden;position:relative;max-height:80px;background-color:#f5f7f9;text-align:center}.creative::before{display:block;padding-top:21.334%;content:''}.creative img{position:absolute;top:0;left:0;right:0;bottom:0;width:100%;max-width:375px;margin:0 auto}</style></head><body><%= data.markup %></body></html>")
            config.setMacro(response?.macro ?: "<%= data.markup %>")
            config.setEnabled(response?.enabled ?: true)
            // setUpdatedAt only moves forward, so a device clock set backwards leaves the stored
            // time as it was.
            config.setUpdatedAt(System.currentTimeMillis())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            config.logger.log("remote config failed. $e")
        }
    }
}
