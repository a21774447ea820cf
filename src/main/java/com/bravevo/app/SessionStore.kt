/*
 * Persists one StoredSession as a JSON string under a single private preferences key, using
 * AuthApi.json for both encoding and decoding.
 */
package com.bravevo.app

import android.content.Context
import kotlinx.serialization.decodeFromString

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun read(): StoredSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        return try {
            // Unreadable or incompatible stored JSON yields null instead of throwing.
            AuthApi.json.decodeFromString<StoredSession>(raw)
        } catch (_: Exception) { null }
    }

    fun write(session: StoredSession) {
        // apply() writes to disk asynchronously.
        prefs.edit().putString(KEY_SESSION, AuthApi.json.encodeToString(StoredSession.serializer(), session)).apply()
    }

    fun clear() { prefs.edit().remove(KEY_SESSION).apply() }

    private companion object {
        const val PREFS = "bravevo.auth"
        const val KEY_SESSION = "session"
    }
}
