/*
 * Sends login and auth-refresh POST requests over HTTPS to port 443 of the host named in the
 * settings' auth file. Both go through one shared HttpClient whose CookieManager accepts all
 * cookies, so cookies set by a login response are stored and sent on later requests until
 * purgeCookies clears them. Both request paths pass their builder through appendDevHeaderIfNeeded,
 * and a second overload adds the same header to WebSocket handshake headers. performLogin tags
 * Sentry with the user and device before sending, then maps the status code to a LoginResult.
 */
package io.valsario.agent.net

import io.valsario.agent.SettingsService
import io.sentry.Sentry
import io.sentry.protocol.User
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import org.springframework.web.socket.WebSocketHttpHeaders

@Component
class HttpService(
    private val settingsService: SettingsService,
) {
    companion object {
        /**
         * Every URL built here uses this fixed port, whatever the auth file holds.
         */
        const val port: Int = 443
    }

    private val logger: Logger = LoggerFactory.getLogger(HttpService::class.java)

    /**
     * httpClient uses this as its cookie handler, so cookies from any response land here;
     * ACCEPT_ALL stores cookies from any host.
     */
    private val cookieManager =
        CookieManager().apply {
            this.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }

    /**
     * Settings are read on each call, so a change to devServer applies to the next request; a null
     * auth file counts as not dev.
     */
    fun appendDevHeaderIfNeeded(builder: HttpRequest.Builder): HttpRequest.Builder {
        return if (settingsService.settings.value.lynxAgentAuthFile?.devServer == true) {
            builder.header("X-roster-dev", "true")
        } else {
            builder
        }
    }

    fun appendDevHeaderIfNeeded(headers: WebSocketHttpHeaders) {
        if (settingsService.settings.value.lynxAgentAuthFile?.devServer == true) {
            headers.set("X-roster-dev", "true")
        }
    }

    /**
     * The 3 s connect timeout applies to every request; only performLogin also sets a 3 s request
     * timeout.
     */
    val httpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .cookieHandler(cookieManager)
            .build()

    /**
     * Blocking send that returns nothing; every exception, including a bad URI, is logged and
     * swallowed here.
     */
    fun refreshAuth() {
        val connUrl = "https://${settingsService.settings.value.lynxAgentAuthFile?.url}:$port/api/admin/auth/refresh"
        try {
            val request = appendDevHeaderIfNeeded(
                HttpRequest.newBuilder(URI(connUrl))
                    .POST(HttpRequest.BodyPublishers.noBody()),
            )
                .build()
            val response =
                httpClient.send(request, HttpResponse.BodyHandlers.discarding())
            val responseCode = response.statusCode()
            // Only 200 and 204 count as success; any other code, e.g. 401, is just logged.
            when (responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT -> {
                    logger.info("Auth refreshed")
                }

                else -> {
                    logger.error("Failed to refresh auth with code $responseCode")
                }
            }
        } catch (ex: Exception) {
            logger.error("Failed to refresh auth", ex)
        }
    }

    suspend fun performLogin(): LoginResult {
        logger.info("performLogin()")
        val lynxAgentAuthFile = settingsService.settings.value.lynxAgentAuthFile
        // The Sentry user is set only when an auth file exists; otherwise it is left unchanged.
        if (lynxAgentAuthFile != null) {
            val user = User()
            user.email = lynxAgentAuthFile.email
            Sentry.setUser(user)
        }

        var responseCode: Int
        val connUrl = "https://${settingsService.settings.value.lynxAgentAuthFile?.url}:$port/api/login"
        // A missing deviceId or token falls back to "N/A", so a request is still sent; the values
        // go into the body without URL encoding.
        val deviceId = settingsService.settings.value.lynxAgentAuthFile?.deviceId ?: "N/A"
        val token = settingsService.settings.value.lynxAgentAuthFile?.token ?: "N/A"
        Sentry.setTag("deviceid", deviceId)
        Sentry.setTag("address", connUrl)

        val postData = "deviceid=$deviceId&token=$token"

        val response =
            try {
                val request = appendDevHeaderIfNeeded(
                    HttpRequest.newBuilder(URI(connUrl))
                        .POST(HttpRequest.BodyPublishers.ofString(postData, Charsets.UTF_8)),
                )
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build()

                httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .await()
            } catch (e: Exception) {
                logger.error("Error connecting", e)
                return LoginResult.FailedCanRetry
            }

        responseCode = try {
            response.statusCode()
        } catch (ex: Exception) {
            logger.error("Error reading from connection", ex)
            // 666 matches no branch below, so a read failure ends as FailedCanRetry.
            666
        }

        // 403 is the only code mapped to Invalid; for example 401 or 500 yield FailedCanRetry.
        return when (responseCode) {
            HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT -> {
                LoginResult.Success
            }

            HttpURLConnection.HTTP_FORBIDDEN -> {
                logger.error("Login permission denied: {}", responseCode)
                LoginResult.Invalid
            }

            else -> LoginResult.FailedCanRetry
        }
    }

    fun purgeCookies() {
        // Removes every stored cookie, so later requests carry none until a response sets them
        // again.
        cookieManager.cookieStore.removeAll()
    }

    fun cookiesValue(): String {
        val cookies = cookieManager.cookieStore.cookies
        // Joins each cookie's string form with ";" and no space, e.g. "a=1;b=2"; an empty store
        // gives an empty string.
        return cookies.joinToString(";")
    }
}
