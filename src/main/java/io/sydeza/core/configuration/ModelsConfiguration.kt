package io.sydeza.core.configuration

/** Receiver of a `withModels { }` block. */
class ModelsConfiguration
