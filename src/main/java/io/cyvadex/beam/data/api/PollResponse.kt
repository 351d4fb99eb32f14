/*
 * Moshi-decoded poll reply where every field is nullable; the APK checksum and size also default
 * to null when omitted.
 */
package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PollResponse(
    val playlist_id: String?,
    val playlist_version: Int?,
    val playlist_manifest_url: String?,
    val priority_override: PriorityOverride?,
    val config: Config?,
    val latest_apk_version_code: Int?,
    val latest_apk_url: String?,
    val latest_apk_sha256: String? = null,
    val latest_apk_size: Long? = null,
)
