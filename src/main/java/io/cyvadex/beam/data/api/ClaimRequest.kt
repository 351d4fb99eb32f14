/*
 * Request body for the claim call; property names become the JSON keys.
 */
package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClaimRequest(val device_id: String, val pairing_code: String)
