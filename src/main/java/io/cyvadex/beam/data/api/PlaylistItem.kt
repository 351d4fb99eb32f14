package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

/**
 * A single item in the playlist.
 */
@JsonClass(generateAdapter = true)
data class PlaylistItem(
    val id: String,
    val type: String,
    val sort_order: Int,
    val duration_seconds: Int,
    val asset_url_720p: String?,
    val asset_url_1080p: String?,
    val asset_url_2160p: String?,
    val text_body: String?,
    val text_config: Map<String, Any?>?,
    val video_config: Map<String, Any?>? = null,
    val qr_url: String? = null,
    val qr_config: Map<String, Any?>? = null,
)
