package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

/**
 * The full playlist manifest.
 */
@JsonClass(generateAdapter = true)
data class PlaylistManifest(
    val playlist_id: String,
    val version: Int,
    val items: List<PlaylistItem>,
)
