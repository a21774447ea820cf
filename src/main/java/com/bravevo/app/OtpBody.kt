/*
 * Serializable body pairing an email with a create_user flag defaulting to true.
 */
package com.bravevo.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpBody(val email: String, @SerialName("create_user") val createUser: Boolean = true)
