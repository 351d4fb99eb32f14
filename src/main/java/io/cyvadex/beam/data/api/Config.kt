package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

/**
 * Operational config for the device. [rotation_degrees] is optional and [orientation_forced] defaults to false.
 */
@JsonClass(generateAdapter = true)
data class Config(
    val orientation: String,
    val orientation_forced: Boolean = false,
    val rotation_degrees: Int? = null,
    val blackout_hours_start: String,
    val blackout_hours_end: String,
    val poll_interval_seconds: Int
)
