package com.cymevio.android.service.signaling

import android.util.Log

import java.io.IOException

import kotlin.io.use

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

@Suppress("NOTHING_TO_INLINE")
private inline fun CancellableContinuation<Triple<List<String>, Boolean, Boolean>>.resume(value: Triple<List<String>, Boolean, Boolean>) {
    resumeWith(Result.success(value))
}

@Suppress("NOTHING_TO_INLINE")
private inline fun CancellableContinuation<Triple<List<String>, Boolean, Boolean>>.resumeWithException(exception: Throwable) {
    resumeWith(Result.failure(exception))
}

/**
 * OkHttp callback for peer list discovery requests.
 *
 * Parses the JSON response, reports health, and resumes the coroutine continuation
 * with the result triple: (peers, success, false).
 */
internal class PeerListCallback(
    private val continuation: CancellableContinuation<Triple<List<String>, Boolean, Boolean>>,
    private val service: PeerDiscoveryService,
    private val url: String
) : Callback {
    /**
     * Transport errors reach the awaiting coroutine as an exception. Only the HTTP and parse
     * outcomes below report to the health monitor.
     */
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, so the result is fully built before resuming.
        val result = response.use { resp ->
            if (!resp.isSuccessful) {
                Log.w("PeerDiscoveryService", "Failed to fetch peer list: ${resp.code}")
                service.networkHealthMonitor.reportFailure()
                return@use Triple(emptyList<String>(), false, false)
            }

            // The response is still open inside use {}, so reading the body here is safe.
            val jsonResponse = resp.body?.string()
            // A missing body counts as one failure, the same as a non-2xx status.
            if (jsonResponse == null) {
                service.networkHealthMonitor.reportFailure()
                return@use Triple(emptyList<String>(), false, false)
            }
            try {
                // Any exception while parsing drops every peer and counts as one failure. A
                // partial list is never returned.
                val jsonArray = JSONArray(jsonResponse)
                val peers = mutableListOf<String>()
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val peerId = jsonArray.getString(i)
                    peers.add(peerId)
                }
                // Reported only after the whole array has parsed.
                service.networkHealthMonitor.reportSuccess()
                // Relay host and truncated peer ids; currently unused.
                val endpoint = url.substringAfter("://").substringBefore("/")
                val truncatedPeers = peers.map { it.take(64) }
                // On success the second element is true. The third element is always false here.
                Triple(peers, true, false)
            } catch (e: Exception) {
                Log.e("PeerDiscoveryService", "Error parsing peer list: ${e.message}")
                service.networkHealthMonitor.reportFailure()
                Triple(emptyList<String>(), false, false)
            }
        }
        // Response is now closed - safe to resume
        continuation.resume(result)
    }
}
