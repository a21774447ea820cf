package com.bravevo.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The session SessionStore keeps; expiresAt is epoch milliseconds.
 */
@Serializable
data class StoredSession(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_at") val expiresAt: Long,
    val email: String,
    val username: String,
)
