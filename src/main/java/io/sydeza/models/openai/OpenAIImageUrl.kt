/*
 * Holds an image reference for serialization, and leaves detail out of the encoded output whenever
 * it keeps its null default.
 */
package io.sydeza.models.openai

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class OpenAIImageUrl(
    val url: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val detail: String? = null
)
