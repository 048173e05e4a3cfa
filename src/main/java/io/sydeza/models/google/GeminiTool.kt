package io.sydeza.models.google

import kotlinx.serialization.Serializable

// Tool declarations
@Serializable
data class GeminiTool(val functionDeclarations: List<GeminiFunctionDeclaration>)
