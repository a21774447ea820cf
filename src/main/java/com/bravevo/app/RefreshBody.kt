/*
 * Serializable body carrying a refresh token under the JSON key refresh_token.
 */
package com.bravevo.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(@SerialName("refresh_token") val refreshToken: String)
