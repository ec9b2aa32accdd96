/*
 * Supplies ExoPlayer with the network calls a DRM session needs. Key requests go through OkHttp to
 * the licenseUrl given at construction, and provisioning requests go through a plain
 * HttpURLConnection POST. Key requests carry one header taken from drmHeaders, while provisioning
 * ignores both constructor arguments and uses the URL the DRM framework supplies. Both paths
 * return the raw response bytes for ExoPlayer to pass to the media DRM.
 */
package com.galralio.better_player

import android.util.Log
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class CustomDrmCallback(
    private val licenseUrl: String?,
    private val drmHeaders: Map<String, String>?
) : MediaDrmCallback {

    companion object {
        private const val TAG = "BetterPlayerEx-CustomDrmCallback"
    }

    init {
        Log.i(TAG, "licenseUrl: $licenseUrl, drmHeaders: $drmHeaders")
    }

    override fun executeProvisionRequest(uuid: UUID, provisionRequest: ExoMediaDrm.ProvisionRequest): ByteArray {

        val url = provisionRequest.defaultUrl
        val data = provisionRequest.data

        // The request payload is appended to the framework's default URL as a query parameter, so
        // executePost is called with no body and no extra headers.
        return executePost(
            url + "&signedRequest=" + String(data),
            null, null
        )

    }

    override fun executeKeyRequest(uuid: UUID, keyRequest: ExoMediaDrm.KeyRequest): ByteArray {

        // A new client is built for every key request, so calls share no connection pool.
        val httpClient = OkHttpClient.Builder().build()
        val mediaType = "application/octet-stream".toMediaType()

        val requestBody = keyRequest.data.toRequestBody(mediaType)

        // licenseUrl, drmHeaders and its "X-AxDRM-Message" entry must all be non-null, or the !!
        // operators throw NullPointerException before any request is sent.
        val httpRequest =
            Request.Builder()
                .url(licenseUrl!!)
                .header("X-AxDRM-Message", drmHeaders!!["X-AxDRM-Message"]!!)
                .post(requestBody)
                .build()

        val httpResponse = httpClient.newCall(httpRequest).execute()
        Log.i(TAG, "*>>>httpResponse: $httpResponse")
        // Any status outside 200–299 closes the response and becomes an IOException naming the
        // code, e.g. a 403 gives "License request failed with HTTP 403".
        if (!httpResponse.isSuccessful) {
            httpResponse.close()
            throw IOException("License request failed with HTTP ${httpResponse.code}")
        }
        return httpResponse.body!!.bytes()
    }

    /**
     * Reads to end of stream in 1024-byte chunks and closes the input stream.
     */
    private fun convertInputStreamToByteArray(inputStream: InputStream): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var count = inputStream.read(buffer)
        while (count != -1) {
            byteArrayOutputStream.write(buffer, 0, count)
            count = inputStream.read(buffer)
        }
        byteArrayOutputStream.flush()
        byteArrayOutputStream.close()
        inputStream.close()
        return byteArrayOutputStream.toByteArray()
    }

    private fun executePost(
        url: String,
        data: ByteArray?,
        requestProperties: Map<String, String>?
    ): ByteArray {
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        urlConnection.requestMethod = "POST"
        // Output is enabled only when there is a body to write; the provision path passes null, so
        // nothing is written and the request goes out when the input stream is opened.
        urlConnection.doOutput = data != null
        urlConnection.doInput = true

        if (requestProperties != null) {
            for ((key, value) in requestProperties) {
                urlConnection.setRequestProperty(key, value)
            }
        }

        if (data != null) {
            val out: OutputStream = BufferedOutputStream(urlConnection.outputStream)
            out.write(data)
            out.close()
        }

        // Opening the input stream throws IOException for error status codes; the finally block
        // still disconnects in that case.
        return try {
            convertInputStreamToByteArray(BufferedInputStream(urlConnection.inputStream))
        } finally {
            urlConnection.disconnect()
        }
    }
}
