package io.sydeza.models.facade

import io.sydeza.core.facade.SydeZa
import io.sydeza.models.ModelRegistry

/** The model registry of [sydeza]'s environment; an error when none was configured. */
class SydeZaModels(sydeza: SydeZa) :
    ModelRegistry by sydeza.environment.getComponent(ModelRegistry::class)
        ?: error("No ModelRegistry configured: use withModels { }")
