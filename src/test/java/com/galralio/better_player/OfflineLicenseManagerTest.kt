/*
 * Checks OfflineLicenseManager under Robolectric against DrmServer and ShadowMediaDrm. The tests
 * seed and inspect the same BETTER_PLAYER_OFFLINE preferences that the manager reads and writes.
 * JUnit builds a new instance for each test, so each test gets a fresh server, and setUp resets
 * the shared shadow device so that provisioning starts over.
 */
package com.galralio.better_player

import android.content.Context
import android.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DrmServer
import stubs.ShadowMediaDrm
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OfflineLicenseManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("BETTER_PLAYER_OFFLINE", Context.MODE_PRIVATE)
    private val server = DrmServer(3600)
    private val headers = mapOf("X-AxDRM-Message" to "token")
    private val video = javaClass.getResource("/video.mpd")!!.path
    /**
     * The expected PSSH from video.mpd. The stub device copies init data straight into the key
     * request, so the licence POST body must equal these bytes.
     */
    private val pssh = Base64.decode("AAAAMHBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABBzdHViLWNvbnRlbnQta2V5", 0)
    private lateinit var manager: OfflineLicenseManager

    @Before
    fun setUp() {
        // The shadow's device state lives in a companion object for the whole process, so a device
        // provisioned in one test would otherwise stay provisioned in the next.
        ShadowMediaDrm.reset()
        System.setProperty(ShadowMediaDrm.PROVISIONING_URL, server.provisioningUrl)
        manager = OfflineLicenseManager(context)
    }

    @After
    fun tearDown() = server.close()

    /**
     * A null daysAgo leaves out startTime. Otherwise the time is written in local time without a
     * zone, so daysAgo 8 gives now minus 8 × 86,400,000 ms.
     */
    private fun store(id: String, daysAgo: Long?) {
        val start = daysAgo?.let {
            ",\"startTime\":\"" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(Date(System.currentTimeMillis() - it * 86_400_000)) + "\""
        } ?: ""
        preferences.edit()
            .putString(id, "{\"licenseId\":\"$id\",\"licenseUrl\":\"url\",\"license\":\"AQID\"$start}").commit()
    }

    @Test
    fun addProvisionsDownloadsStoresAndReusesLicence() {
        val keySetId = manager.add(server.licenseUrl, headers, "file://$video", "movie")!!

        // The first request must be provisioning, with an empty body and the device's own
        // signedRequest in the query. The second is the licence, carrying the token and the PSSH.
        // No other requests may follow.
        val provision = server.requests[0]
        assertTrue(provision.pathAndQuery.startsWith("/provision?device=stub&signedRequest=device-"))
        assertEquals(0, provision.body.size)
        assertEquals("token", server.requests[1].message)
        assertArrayEquals(pssh, server.requests[1].body)
        assertEquals(2, server.requests.size)

        val stored = manager["movie"]!!
        assertArrayEquals(keySetId, stored.license)
        assertEquals(server.licenseUrl, stored.licenseUrl)
        assertNotNull(stored.startTime)

        assertArrayEquals(keySetId, manager.add(server.licenseUrl, headers, video, "movie"))
        assertEquals(1, server.requests.count { it.body.contentEquals(pssh) })

        // The licence lasts 3600 s, and up to 10 s may pass between storing and querying.
        assertTrue(manager.getRemainingSec("movie")!! in 3590L..3600L)
        assertNull(manager.getRemainingSec("missing"))
    }

    @Test
    fun addFailsWithoutMessageHeaderOrDrmTrack() {
        // Without X-AxDRM-Message the server answers 403. The manager must then throw an exception
        // whose cause is a NullPointerException, and it must store nothing.
        val error = assertThrows(Exception::class.java) {
            manager.add(server.licenseUrl, mapOf("Other" to "x"), video, "movie")
        }
        assertTrue(error.cause is NullPointerException)
        assertFalse(preferences.contains("movie"))

        // text.mpd has no DRM track, so add returns null and writes no entry.
        assertNull(manager.add(server.licenseUrl, headers, javaClass.getResource("/text.mpd")!!.path, "text"))
        assertFalse(preferences.contains("text"))
    }

    @Test
    fun getReadsStoredLicence() {
        store("a", 0)
        preferences.edit().putString("broken", "{").commit()

        val license = manager["a"]!!
        assertEquals("a", license.licenseId)
        assertEquals("url", license.licenseUrl)
        assertArrayEquals(byteArrayOf(1, 2, 3), license.license)
        // startTime is parsed back from the local-time string written by store, so it must land
        // within a minute of now.
        assertTrue(System.currentTimeMillis() - license.startTime!!.time < 60_000)
        assertNull(manager["missing"])
        // An unparseable entry reads as null but stays stored. getExpiredLicenses, by contrast,
        // deletes such entries.
        assertNull(manager["broken"])
        assertTrue(preferences.contains("broken"))
    }

    @Test
    fun removeDeletesEntryOnce() {
        store("a", 0)
        assertTrue(manager.remove("a"))
        assertNull(manager["a"])
        // The entry is already gone, so a second remove must report false.
        assertFalse(manager.remove("a"))
    }

    @Test
    fun getExpiredLicensesListsOldEntriesAndDropsUnparseable() {
        store("old", 8)
        store("fresh", 0)
        store("undated", null)
        preferences.edit().putString("broken", "{").commit()

        // With a 7-day window, an 8-day-old entry is listed and a fresh one is not. An entry
        // without a start time is neither listed nor deleted.
        assertEquals(listOf("old"), manager.getExpiredLicenses(7).map { it.licenseId })
        assertFalse(preferences.contains("broken"))
        assertTrue(preferences.contains("old") && preferences.contains("undated"))
    }
}
