package io.sydeza.core.facade

import io.sydeza.core.environment.SydeZaEnvironment

/** Entry point over an [environment]; [instance] is the shared one. */
class SydeZa(val environment: SydeZaEnvironment) {
    companion object {
        /**
         * Reading it before it is assigned throws; every companion accessor reads it.
         */
        lateinit var instance: SydeZa
    }
}
