/*
 * Stores the last forecast JSON, its place name and its update time in one preferences DataStore,
 * reached through getDataStore. read returns null until write has stored the JSON. A missing place
 * or time falls back to an empty string or zero.
 */
package com.lanromex.nimbo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// El único DataStore de la app: DataStore admite una sola instancia por archivo.
private val Context.nimboStore: DataStore<Preferences> by preferencesDataStore("nimbo")

internal fun Context.getDataStore(): DataStore<Preferences> = nimboStore

/** Lightweight persistence for the last forecast. */
internal class Cache(context: Context) {

    private val store = context.applicationContext.getDataStore()

    suspend fun read(): Snapshot? {
        // first() takes a single current snapshot of the preferences instead of collecting later
        // changes.
        val prefs = store.data.first()
        val json = prefs[KEY_JSON] ?: return null
        return Snapshot(json, prefs[KEY_PLACE].orEmpty(), prefs[KEY_TIME] ?: 0L)
    }

    suspend fun write(json: String, place: String, updatedMs: Long) {
        // All three keys are written in one edit call, so a reader sees them updated together.
        store.edit {
            it[KEY_JSON] = json
            it[KEY_PLACE] = place
            it[KEY_TIME] = updatedMs
        }
    }

    private companion object {
        val KEY_JSON = stringPreferencesKey("forecast_json")
        val KEY_PLACE = stringPreferencesKey("place")
        val KEY_TIME = longPreferencesKey("updated_ms")
    }
}
