package com.pelrerel.client

/**
 * Private to this file, so it doesn't clash with other files' TAG.
 */
private const val TAG = "BootReceiver"
