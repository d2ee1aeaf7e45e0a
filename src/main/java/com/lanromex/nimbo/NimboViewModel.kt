/*
 * Holds the forecast, status and refreshing flags as Compose state, fed by SkyRepository. On
 * creation it shows any cached forecast first, then refreshes if the repository reports location
 * access. onPermission and refresh lead to the same fetch. A failed fetch changes status only when
 * no forecast is shown yet, so older data stays on screen.
 */
package com.lanromex.nimbo

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.nimbo.data.Forecast
import com.lanromex.nimbo.data.SkyRepository
import kotlinx.coroutines.launch

/**
 * Holds the forecast state. Fetch policy: cache + refresh on open, and refresh on
 * permission grant.
 */
class NimboViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = SkyRepository(app)

    var forecast by mutableStateOf<Forecast?>(null)
        private set
    var status by mutableStateOf(Status.Loading)
        private set
    var refreshing by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            repo.cached()?.let {
                forecast = it
                status = Status.Ready
            }
            if (repo.hasLocation()) {
                refresh()
            } else if (forecast == null) {
                status = Status.NeedsPermission
            }
        }
    }

    fun shouldAskPermission(): Boolean = !repo.hasLocation()

    fun onPermission(granted: Boolean) {
        if (granted) {
            refresh()
        } else if (forecast == null) {
            status = Status.NeedsPermission
        }
    }

    /** Single on-demand refresh; ignored while one is already running. */
    fun refresh() {
        // The flag is checked and set before the coroutine starts, so a second call made while a
        // fetch is still running returns early. It is cleared once the fetch result has been
        // applied.
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            val fresh = repo.fetch()
            if (fresh != null) {
                forecast = fresh
                status = Status.Ready
            } else if (forecast == null) {
                // With no forecast to fall back on, a missing location grant shows NeedsPermission
                // rather than Error.
                status = if (repo.hasLocation()) Status.Error else Status.NeedsPermission
            }
            refreshing = false
        }
    }
}
