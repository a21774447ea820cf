package com.bravevo.app

import kotlinx.serialization.Serializable

/**
 * type is "email" for a sign-in / sign-up code, "recovery" for a reset code.
 */
@Serializable
data class VerifyBody(val email: String, val token: String, val type: String)
