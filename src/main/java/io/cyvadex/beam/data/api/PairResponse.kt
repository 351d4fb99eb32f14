package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

/**
 * Pairing response. Only [device_id] is always present; the remaining fields are optional.
 */
@JsonClass(generateAdapter = true)
data class PairResponse(
    val device_id: String,
    val pairing_code: String? = null,
    val pairing_expires_at: String? = null,
    val reused: Boolean? = null,
    val resumed: Boolean? = null,
    val auth_token: String? = null,
    val friendly_name: String? = null,
    val store_id: String? = null,
    val store_name: String? = null,
)
