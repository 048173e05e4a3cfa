/*
 * Extends Model with suspending calls that turn text into float vectors.
 */
package io.sydeza.models

import io.sydeza.core.context.ExecutionContext

interface EmbeddingModel : Model {
    suspend fun embed(text: String, context: ExecutionContext = ExecutionContext.empty): FloatArray

    /**
     * Batch form takes a list of texts and returns a list of vectors.
     */
    suspend fun embed(texts: List<String>, context: ExecutionContext = ExecutionContext.empty): List<FloatArray>
}
