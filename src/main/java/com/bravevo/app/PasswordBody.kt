/*
 * Serializable request body pairing an email with its password field.
 */
package com.bravevo.app

import kotlinx.serialization.Serializable

@Serializable
data class PasswordBody(val email: String, val password: String)
