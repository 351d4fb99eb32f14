package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

/**
 * Body of a device poll request.
 */
@JsonClass(generateAdapter = true)
data class PollRequest(
    val current_playlist_version: Int?,
    val current_slide_id: String?,
    val app_version_code: Int,
    val storage_free_mb: Int,
    val screen_orientation: String,
    val uptime_ms: Long,
    val boot_to_first_slide_ms: Int? = null,
    val installed_apk_version_code: Int? = null,
)
