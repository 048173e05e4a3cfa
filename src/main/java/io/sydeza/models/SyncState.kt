/*
 * Serializable three-value sync status, encoded by constant name under kotlinx.serialization
 * defaults.
 */
package io.sydeza.models

import kotlinx.serialization.Serializable

@Serializable
enum class SyncState {
    PENDING, SYNCED, FAILED
}
