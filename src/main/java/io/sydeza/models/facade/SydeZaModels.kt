@file:JvmName("SydeZaModelsKt")

package io.sydeza.models.facade

import io.sydeza.core.facade.SydeZa
import io.sydeza.models.ModelRegistry

/** Returns the [SydeZaModels] model registry surface. */
public val SydeZa.models: SydeZaModels
    get() = SydeZaModels(this)

/** Companion accessor for the model registry of the shared instance. */
public val SydeZa.Companion.models: SydeZaModels
    get() = instance.models

/** The model registry of [sydeza]'s environment; an error when none was configured. */
class SydeZaModels(sydeza: SydeZa) :
    ModelRegistry by sydeza.environment.getComponent(ModelRegistry::class)
        ?: error("No ModelRegistry configured")
