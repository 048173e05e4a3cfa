/*
 * Carries inline content as a MIME type plus a data string.
 */
package io.sydeza.models.google

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * mimeType is written and read under the key mime_type.
 */
@Serializable
data class GeminiInlineData(
    @SerialName("mime_type")
    val mimeType: String,
    val data: String,
)
