/*
 * Decodes the token reply. Every field has a default, so missing keys, including the nested user
 * email and username, decode without failing.
 */
package com.bravevo.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A GoTrue session; refresh_token and user may be absent.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long = 0,
    val user: AuthUser? = null,
)

@Serializable
data class AuthUser(val email: String? = null, @SerialName("user_metadata") val userMetadata: UserMetadata? = null)

@Serializable
data class UserMetadata(val username: String? = null)
