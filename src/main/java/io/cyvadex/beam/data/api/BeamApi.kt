/*
 * Sends the pairing, claim, poll and manifest requests as suspending calls: each serializes its
 * request with a prebuilt Moshi adapter, sends it through one shared OkHttpClient whose
 * interceptor sets common headers, and decodes the reply into a typed object. Non-success statuses
 * go through throwForCode, which picks an IOException subtype by code. Only poll and manifest
 * attach a bearer token.
 */
package io.cyvadex.beam.data.api

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.cyvadex.beam.data.BeamPrefs
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin OkHttp client for the four BeamTV backend endpoints. All calls are
 * suspending and run on Dispatchers.IO; the call site doesn't need to
 * switch context. Errors propagate as IOException.
 *
 * `prefs.backendBaseUrl` is read on every call.
 */
class BeamApi(private val prefs: BeamPrefs) {

    /**
     * Adapters are built once per instance and reused by each call, so serialization setup is not
     * repeated per request.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val pairAdapter = moshi.adapter(PairRequest::class.java)
    private val pairRespAdapter = moshi.adapter(PairResponse::class.java)
    private val claimAdapter = moshi.adapter(ClaimRequest::class.java)
    private val claimRespAdapter = moshi.adapter(ClaimResponse::class.java)
    private val pollAdapter = moshi.adapter(PollRequest::class.java)
    private val pollRespAdapter = moshi.adapter(PollResponse::class.java)
    private val manifestAdapter = moshi.adapter(PlaylistManifest::class.java)

    /**
     * Shared by all four calls; a connect beyond 10 seconds or a read or write beyond 30 fails the
     * call with an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(UserAgentInterceptor())
        .build()

    /**
     * Stripping trailing slashes keeps the joined URL single-slashed: a base ending "host/"
     * becomes "host" before "/api/beam/pair" is appended.
     */
    private fun base(): String = prefs.backendBaseUrl.trimEnd('/')

    /**
     * Map an HTTP response code to a typed exception so callers can distinguish
     * auth failure from a client error or a server error.
     */
    private fun throwForCode(where: String, code: Int, body: String?): Nothing {
        // 401 and 403 are tested before the 4xx range, so they become AuthExpiredException rather
        // than Client4xxException; any other code outside 400..599 falls through to a plain
        // IOException.
        when {
            code == 401 || code == 403 -> throw AuthExpiredException(where, code)
            code in 400..499 -> throw Client4xxException(where, code, body)
            code in 500..599 -> throw Server5xxException(where, code)
            else -> throw IOException("$where: HTTP $code")
        }
    }

    suspend fun postPair(request: PairRequest): PairResponse = withContext(Dispatchers.IO) {
        val body = pairAdapter.toJson(request).toRequestBody(JSON)
        val httpReq = Request.Builder()
            .url("${base()}/api/beam/pair")
            .post(body)
            .build()
        // use closes the response on every path; on failure the body is read once for the
        // exception and never read again.
        client.newCall(httpReq).execute().use { resp ->
            if (!resp.isSuccessful) throwForCode("pair", resp.code, resp.body?.string())
            val raw = resp.body?.string().orEmpty()
            // A body that decodes to null, such as the JSON literal null, is reported as an empty
            // response rather than returned.
            pairRespAdapter.fromJson(raw) ?: throw IOException("pair: empty response body")
        }
    }

    /** Returns null when the backend answers 404. */
    suspend fun postClaim(deviceId: String, code: String): ClaimResponse? = withContext(Dispatchers.IO) {
        val body = claimAdapter.toJson(ClaimRequest(deviceId, code)).toRequestBody(JSON)
        val httpReq = Request.Builder()
            .url("${base()}/api/beam/pair/claim")
            .post(body)
            .build()
        client.newCall(httpReq).execute().use { resp ->
            when {
                // Tested before isSuccessful so 404 yields null instead of the Client4xxException
                // throwForCode would raise for it.
                resp.code == 404 -> return@withContext null
                !resp.isSuccessful -> throwForCode("claim", resp.code, resp.body?.string())
            }
            val raw = resp.body?.string().orEmpty()
            claimRespAdapter.fromJson(raw) ?: throw IOException("claim: empty response body")
        }
    }

    /**
     * The token goes in an Authorization Bearer header; a 401 or 403 reply surfaces as
     * AuthExpiredException.
     */
    suspend fun postPoll(pollReq: PollRequest, authToken: String): PollResponse = withContext(Dispatchers.IO) {
        val body = pollAdapter.toJson(pollReq).toRequestBody(JSON)
        val httpReq = Request.Builder()
            .url("${base()}/api/beam/poll")
            .header("Authorization", "Bearer $authToken")
            .post(body)
            .build()
        client.newCall(httpReq).execute().use { resp ->
            if (!resp.isSuccessful) throwForCode("poll", resp.code, resp.body?.string())
            val raw = resp.body?.string().orEmpty()
            pollRespAdapter.fromJson(raw) ?: throw IOException("poll: empty response body")
        }
    }

    suspend fun getManifest(playlistId: String, version: Int, authToken: String): PlaylistManifest =
        withContext(Dispatchers.IO) {
            val httpReq = Request.Builder()
                .url("${base()}/api/beam/manifest/$playlistId?version=$version")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
            client.newCall(httpReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throwForCode("manifest", resp.code, resp.body?.string())
                }
                val raw = resp.body?.string().orEmpty()
                manifestAdapter.fromJson(raw) ?: throw IOException("manifest: empty response body")
            }
        }

    private class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // header() replaces any value already present, so every request sent by this client
            // carries these two values.
            val req = chain.request().newBuilder()
                .header("User-Agent", "BeamTV/1 (Android)")
                .header("Accept", "application/json")
                .build()
            return chain.proceed(req)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val TAG = "Beam.Api"

        /** Logs a failed call as a warning with the exception type and message. */
        fun logFailure(where: String, t: Throwable) {
            Log.w(TAG, "$where: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Subclassing IOException lets callers catch all failures together or match a subtype and read
     * code, plus body for 4xx.
     */
    class AuthExpiredException(where: String, val code: Int) :
        IOException("$where: HTTP $code (auth expired)")

    class Client4xxException(where: String, val code: Int, val body: String?) :
        IOException("$where: HTTP $code (client error)")

    class Server5xxException(where: String, val code: Int) :
        IOException("$where: HTTP $code (server error)")
}
