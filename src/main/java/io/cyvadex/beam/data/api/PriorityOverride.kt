/*
 * Moshi-decoded item override; both fields are required and non-null.
 */
package io.cyvadex.beam.data.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class PriorityOverride(val item_id: String, val show_for_seconds: Int)
