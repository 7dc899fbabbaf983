package com.pelrerel.client

/** Device identity/metadata. */
data class DeviceInfo(
    val deviceId: String,
    val name: String,
    val ipAddress: String,
    val screenResolution: String,
    val osVersion: String,
    val clientVersion: String,
)
