/*
 * Serializes to a JSON object whose only key is email.
 */
package com.bravevo.app

import kotlinx.serialization.Serializable

@Serializable
data class EmailBody(val email: String)
