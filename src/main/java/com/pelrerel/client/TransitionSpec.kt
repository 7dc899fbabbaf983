package com.pelrerel.client

/**
 * Parameters for a scene transition.
 */
data class TransitionSpec(
    val type: String,
    val durationMs: Long,
    val direction: String?,
    /** Orientation angle in degrees. */
    val angleDeg: Int?,
)
