package com.bravevo.app

import kotlinx.serialization.Serializable

/**
 * PUT /auth/v1/user body; a null data is left out, so the metadata stays as it is.
 */
@Serializable
data class UserPatch(val password: String, val data: UserMetadata? = null)
