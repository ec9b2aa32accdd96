/*
 * Runs the offline-licence flow once against a local DrmServer and the ShadowMediaDrm device,
 * printing what each OfflineLicenseManager call returns. System properties can override the
 * manifest, licence id, message token and expiry window, and each has a default. The server gives
 * 3600-second licences and is closed when run returns.
 */
package com.galralio.better_player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DrmServer
import stubs.ShadowMediaDrm

/**
 * The README's example: an app's use of the library, against the stand-ins in stubs/.
 * Run with: mvn test -Dtest=LicenseExample [-Dmanifest=...] [-DlicenseId=...] [-Dmessage=...] [-Ddays=...]
 */
@RunWith(RobolectricTestRunner::class)
class LicenseExample {

    @Test
    fun run() = DrmServer(3600).use { server ->
        System.setProperty(ShadowMediaDrm.PROVISIONING_URL, server.provisioningUrl)
        val manifest = System.getProperty("manifest") ?: javaClass.getResource("/video.mpd")!!.path
        val licenseId = System.getProperty("licenseId") ?: "example"
        // DrmServer answers 403 to a licence request without this header, so the token must not be
        // blank.
        val headers = mapOf("X-AxDRM-Message" to (System.getProperty("message") ?: "example-token"))
        // A value that is not a number makes toInt throw NumberFormatException before any licence
        // work starts.
        val days = (System.getProperty("days") ?: "7").toInt()

        val manager = OfflineLicenseManager(RuntimeEnvironment.getApplication())
        val keySetId = manager.add(server.licenseUrl, headers, manifest, licenseId)
        // The stub device's key-set ids are ASCII text, so they print readably as a String.
        println("add: key-set id ${keySetId?.let { String(it) } ?: "none (no video or audio in the first period)"}")
        val license = manager[licenseId]
        println("get: ${license?.let { "licence ${it.licenseId} from ${it.licenseUrl}, started ${it.startTime}" } ?: "no licence"}")
        println("remaining: ${manager.getRemainingSec(licenseId)?.let { "$it seconds" } ?: "no licence"}")
        println("expired after $days days: ${manager.getExpiredLicenses(days).map { it.licenseId }.ifEmpty { "none" }}")
        println("remove: ${if (manager.remove(licenseId)) "removed" else "nothing to remove"}")
    }
}
