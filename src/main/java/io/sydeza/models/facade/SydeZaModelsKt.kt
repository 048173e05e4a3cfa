@file:JvmName("SydeZaModelsKt")

package io.sydeza.models.facade

import io.sydeza.core.facade.SydeZa

/** Returns the [SydeZaModels] model registry surface. */
public val SydeZa.models: SydeZaModels
    get() = SydeZaModels(this)

/** Companion accessor for the model registry of the shared instance. */
public val SydeZa.Companion.models: SydeZaModels
    get() = instance.models
