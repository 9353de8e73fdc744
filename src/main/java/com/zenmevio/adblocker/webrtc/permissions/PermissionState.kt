/*
 * Three-state setting with an integer code. fromValue reverses getValue and throws
 * IllegalArgumentException for any code outside 0 to 2.
 */
package com.zenmevio.adblocker.webrtc.permissions

enum class PermissionState(private val value: Int) {
    UNCONFIGURED(0),
    GRANTED(1),
    DENIED(2);
    fun getValue(): Int = value

    companion object {
        fun fromValue(value: Int): PermissionState = when (value) {
            0 -> UNCONFIGURED
            1 -> GRANTED
            2 -> DENIED
            else -> throw IllegalArgumentException("Illegal state: $value")
        }
    }
}
