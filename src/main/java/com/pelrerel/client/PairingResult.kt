/*
 * Outcome of PairingManager.run: credentials on success, else a message.
 */
package com.pelrerel.client

sealed class PairingResult {
    data class Paired(val token: String, val deviceId: String) : PairingResult()
    data class Failed(val message: String) : PairingResult()
}
