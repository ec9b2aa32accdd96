/*
 * Keeps offline Widevine licenses in a private SharedPreferences file, one JSON string per
 * licenseId. add reads a DASH manifest from a local path and takes the DRM-bearing format of its
 * first period. Unless the id is already stored, add then downloads a license through
 * OfflineLicenseHelper with CustomDrmCallback and saves it with its URL and start time. get
 * decodes one entry, remove deletes it, getRemainingSec asks a Widevine OfflineLicenseHelper how
 * long a stored license stays valid, and getExpiredLicenses scans every entry by age.
 */
package com.galralio.better_player

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DummyExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.galralio.better_player.adapter.ByteArrayToBase64TypeAdapter
import com.galralio.better_player.model.OfflineLicense
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.UUID

class OfflineLicenseManager(context: Context) {

    companion object {
        private const val TAG = "OfflineLicenseManager"
    }


    private var preferences: SharedPreferences =
        context.getSharedPreferences("BETTER_PLAYER_OFFLINE", Context.MODE_PRIVATE)

    /**
     * Used only by getRemainingSec; add builds its own DRM callback instead.
     */
    private val httpDataSourceFactory = DefaultHttpDataSource.Factory()

    /**
     * Dates are written as "yyyy-MM-dd HH:mm:ss" and byte arrays go through
     * ByteArrayToBase64TypeAdapter, so the license bytes are stored inside the JSON string; get
     * and getExpiredLicenses read entries back with this same instance.
     */
    private val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayToBase64TypeAdapter())
        .create()

    private var context: Context = context

    fun add(
        licenseUrl: String,
        drmHeaders: Map<String, String>?,
        path: String,
        licenseId: String
    ): ByteArray? {
        // Below API 18 nothing is loaded or stored, and null is returned.
        if (Util.SDK_INT < 18) {
            Log.e(TAG, "Protected content not supported on API levels below 18")
            return null
        }

        //Prepare media item
        val mediaItemUri = Uri.fromFile(File(path.replace("file://", "")))

        //Prepare DRM
        val drmUuid: UUID? = Util.getDrmUuid("widevine")

        val dataSourceFactory = DefaultDataSource.Factory(context)

        val dataSource = dataSourceFactory.createDataSource()
        // The manifest and format are loaded before the stored-license check, so the local file
        // must be readable even when a license is already saved; only period 0 is examined.
        val manifest = DashUtil.loadManifest(dataSource, mediaItemUri)
        val format = DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0))

        val drmCallback: MediaDrmCallback = CustomDrmCallback(licenseUrl, drmHeaders)

        val drmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(drmUuid!!) { uuid ->
                try {
                    val mediaDrm = FrameworkMediaDrm.newInstance(uuid!!)
                    // Force L3.
                    mediaDrm.setPropertyString("securityLevel", "L3")
                    mediaDrm
                } catch (e: UnsupportedDrmException) {
                    // When the framework rejects the scheme, a DummyExoMediaDrm is returned
                    // instead, so building the manager does not throw here.
                    DummyExoMediaDrm()
                }
            }
            .setMultiSession(true)
            .build(drmCallback)

        val licenseHelper =
            OfflineLicenseHelper(drmSessionManager, DrmSessionEventListener.EventDispatcher())

        //Check if license already is in storage
        val licenseData = try {
            // A stored entry under licenseId is used in place of a new download; its age or
            // validity is not checked here.
            if (!preferences.contains(licenseId)) {
                //Download and store a new license

                if (format != null) {
                    // Reached only when the format carries DRM init data; a null format makes add
                    // return null and store nothing.
                    val licenseData = licenseHelper.downloadLicense(format)

                    val newLicense = OfflineLicense(licenseId, Date(), licenseUrl, licenseData)

                    val editor = preferences.edit()
                    editor.putString(licenseId, gson.toJson(newLicense))
                    editor.apply()

                    Log.i(TAG, ">>> licenseData downloaded to: $newLicense")

                    licenseData
                } else {
                    null
                }
            } else {
                val offlineLicense: OfflineLicense? = get(licenseId)
                Log.i(TAG, ">>> licenseData defined in: $offlineLicense")
                //Return offline stored data licence
                offlineLicense?.license
            }
        } finally {
            // Releasing in finally frees the helper even when downloadLicense throws.
            licenseHelper.release()
        }

        if (licenseData != null) {
            // Puts the local drmSessionManager into query mode with the downloaded or stored
            // license bytes.
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_QUERY, licenseData)
            Log.i(TAG, ">>> drmSessionManager updated with $licenseData, and licenseHelper released")
        }

        return licenseData
    }

    operator fun get(licenseId: String): OfflineLicense? {
        if (!preferences.contains(licenseId)) {
            return null
        }

        val licenseString = preferences.getString(licenseId, "")
        // Entries that fail to parse yield null rather than an exception.
        return try {
            gson.fromJson(licenseString, OfflineLicense::class.java)
        } catch (error: JsonParseException) {
            null
        }
    }

    /**
     * Returns true only when an entry existed; the removal is written asynchronously by apply().
     */
    fun remove(licenseId: String): Boolean {
        if (preferences.contains(licenseId)) {
            val editor = preferences.edit()
            editor.remove(licenseId)
            editor.apply()
            return true
        }
        return false
    }

    fun getRemainingSec(licenseId: String): Long? {
        val license = get(licenseId)

        if (license != null) {
            // Built from the URL saved with the license; a null licenseUrl or license in the
            // stored entry throws at the !! operators.
            val licenseHelper = OfflineLicenseHelper.newWidevineInstance(
                license.licenseUrl!!,
                httpDataSourceFactory,
                DrmSessionEventListener.EventDispatcher()
            )

            val timeRemaining = try {
                licenseHelper.getLicenseDurationRemainingSec(license.license!!)
            } finally {
                licenseHelper.release()
            }
            // The helper returns a pair of license and playback durations in seconds; only the
            // license part is returned.
            return timeRemaining.first
        }
        return null
    }

    /**
     * Returns licenses whose startTime is older than days × 86,400,000 ms. Entries without
     * startTime are skipped, and expired ones are returned but not removed.
     */
    fun getExpiredLicenses(days: Int): List<OfflineLicense> {
        val expired: MutableList<OfflineLicense> = ArrayList()
        val editor = preferences.edit()
        // Every key in the preferences file is treated as a license entry; the map value is
        // unused, and each string is read again with getString.
        for ((key, value) in preferences.all) {
            try {
                // 86400L keeps the arithmetic in Long, e.g. days = 30 adds 2,592,000,000 ms, which
                // would overflow Int; a license counts as expired once start time plus that offset
                // is before now.
                val license = gson.fromJson(
                    preferences.getString(key, ""), OfflineLicense::class.java
                )
                //Check if is expired by start time with day seconds offset
                if (license.startTime != null && license.startTime!!.time + 86400L * days * 1000 < System.currentTimeMillis()
                ) {
                    //Add to to-clear list
                    expired.add(license)
                }
            } catch (error: JsonParseException) {
                // Entries whose JSON does not parse are deleted as a side effect of the scan.
                editor.remove(key)
                editor.apply()
            }
        }
        return expired
    }

}
