/*
 * Models a cloud connection test: idle, running, or finished as Ok or Failed with a message.
 */
package net.norvezo.photos.core.storage

sealed class CloudConnectionState {
    data object Idle : CloudConnectionState()
    data object Testing : CloudConnectionState()
    data class Ok(val message: String) : CloudConnectionState()
    data class Failed(val message: String) : CloudConnectionState()
}
