/*
 * Declares a single operation, walCheckpoint, taking no arguments and returning nothing.
 */
package com.cymevio.android.domain.repository

interface WalCheckpointProvider {
    fun walCheckpoint()
}
