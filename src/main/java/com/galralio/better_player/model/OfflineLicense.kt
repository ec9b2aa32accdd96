package com.galralio.better_player.model

import java.util.Date

/**
 * One stored offline license: its id, when it was downloaded, the license server URL and the
 * key-set id bytes.
 */
data class OfflineLicense(
    var licenseId: String?,
    var startTime: Date?,
    var licenseUrl: String?,
    var license: ByteArray?
)
