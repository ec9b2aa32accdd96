/*
 * Stand-in for the Widevine device (CDM) behind android.media.MediaDrm, which Robolectric lacks:
 * a Robolectric shadow, registered in robolectric.properties. It holds one device for the process
 * (a test may reset it): unprovisioned until it takes the provisioning server's answer to its own
 * request, then storing each licence under a new key-set id; a release answer drops that licence.
 */
package stubs

import android.media.DeniedByServerException
import android.media.MediaDrm
import android.media.NotProvisionedException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

@Implements(MediaDrm::class)
class ShadowMediaDrm {

    private class Licence(val durationSec: Long, val storedAtMs: Long)

    companion object {
        /** System property: the device's provisioning URL, with its query. */
        const val PROVISIONING_URL = "stub.drm.provisioningUrl"

        private var provisionRequest: String? = null
        private var provisioned = false
        private var counter = 0
        private val licences = HashMap<String, Licence>()
        private val sessions = HashMap<String, Licence?>()

        fun reset() {
            provisionRequest = null
            provisioned = false
            licences.clear()
            sessions.clear()
        }

        private fun <T : Any> request(type: Class<T>, data: ByteArray?, url: String?): T =
            ReflectionHelpers.callConstructor(type).also {
                ReflectionHelpers.setField(it, "mData", data)
                ReflectionHelpers.setField(it, "mDefaultUrl", url)
            }
    }

    @Implementation
    fun openSession(): ByteArray {
        if (!provisioned) throw NotProvisionedException("device not provisioned")
        val sessionId = "session-${++counter}"
        sessions[sessionId] = null
        return sessionId.toByteArray()
    }

    @Implementation
    fun getProvisionRequest(): MediaDrm.ProvisionRequest {
        provisionRequest = "device-${UUID.randomUUID()}"
        return request(
            MediaDrm.ProvisionRequest::class.java,
            provisionRequest!!.toByteArray(),
            System.getProperty(PROVISIONING_URL)
        )
    }

    @Implementation
    fun provideProvisionResponse(response: ByteArray) {
        if (String(response) != "certificate:$provisionRequest") {
            throw DeniedByServerException("not an answer to this device's request")
        }
        provisioned = true
    }

    /**
     * The request data here is just the init data, or the scope for a release. The URL is empty,
     * and mimeType and optionalParameters are ignored. A real MediaDrm builds an opaque CDM
     * request from these arguments.
     */
    @Implementation
    fun getKeyRequest(
        scope: ByteArray,
        init: ByteArray?,
        mimeType: String?,
        keyType: Int,
        optionalParameters: HashMap<String, String>?
    ): MediaDrm.KeyRequest =
        request(MediaDrm.KeyRequest::class.java, if (keyType == MediaDrm.KEY_TYPE_RELEASE) scope else init, "")

    /** The licence starts with its duration in seconds, then ':'. */
    @Implementation
    fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray? {
        if (response.isEmpty()) throw DeniedByServerException("empty licence")
        val sessionId = String(scope)
        // A release response returns null here, whereas MediaDrm returns an empty byte array for a
        // release response.
        if (licences.remove(sessionId) != null) return null
        if (sessionId !in sessions) return null
        val licence = Licence(String(response).substringBefore(':').toLong(), System.currentTimeMillis())
        val keySetId = "keyset-${++counter}"
        licences[keySetId] = licence
        sessions[sessionId] = licence
        return keySetId.toByteArray()
    }

    @Implementation
    fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {
        sessions[String(sessionId)] =
            licences[String(keySetId)] ?: throw IllegalArgumentException("unknown key-set id")
    }

    @Implementation
    fun queryKeyStatus(sessionId: ByteArray): HashMap<String, String> {
        val licence = sessions[String(sessionId)] ?: return HashMap()
        val remaining = (licence.durationSec - (System.currentTimeMillis() - licence.storedAtMs) / 1000).toString()
        return hashMapOf("LicenseDurationRemaining" to remaining, "PlaybackDurationRemaining" to remaining)
    }
}
