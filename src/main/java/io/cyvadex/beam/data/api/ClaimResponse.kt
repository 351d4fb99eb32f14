/*
 * Decoded claim reply; a missing device_id or auth_token fails decoding, while the three nullable
 * fields accept null.
 */
package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClaimResponse(
    val device_id: String,
    val auth_token: String,
    val friendly_name: String?,
    val store_id: String?,
    val store_name: String?,
)
