package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

/** Pairing request body describing the device. */
@JsonClass(generateAdapter = true)
data class PairRequest(
    val hardware_model: String,
    val android_version: String,
    val screen_width_px: Int,
    val screen_height_px: Int,
    val app_version_code: Int,
    /** Optional Android ID; null when not sent. */
    val android_id: String? = null,
)
