package com.lanromex.nimbo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import com.lanromex.nimbo.data.getDataStore
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.OpenMeteoStub

/** The device's part, for the tests and the start: permission, location fix, Geocoder and screen. */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Sets the device up; the forecast address is the stand-in's unless already set. */
    fun prepare(granted: Boolean, lat: Double? = 40.42, lon: Double? = -3.70, place: String? = "Madrid") {
        if (System.getProperty("nimbo.forecast.url") == null) System.setProperty("nimbo.forecast.url", OpenMeteoStub.url)
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (lat != null && lon != null) fix(LocationManager.NETWORK_PROVIDER, lat, lon, System.currentTimeMillis())
        GeocoderAnswer.place = place
    }

    fun fix(provider: String, lat: Double, lon: Double, time: Long) {
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(provider, true)
        lm.setLastKnownLocation(provider, Location(provider).apply { latitude = lat; longitude = lon; this.time = time })
    }

    /** Before each test: no address set and nothing cached. */
    fun reset() {
        System.clearProperty("nimbo.forecast.url")
        runBlocking { app.getDataStore().edit { it.clear() } }
    }

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /** Starts MainActivity the way Android does, with the sky's endless animation under control. */
    fun open(): Screen {
        ShadowChoreographer.setPaused(true)
        return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get())
    }

    /** Closes the activities and lets Compose's pending work finish, so the next test starts clean. */
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}

/** The Geocoder's answer: the place given, or no address at all. */
@Implements(Geocoder::class)
class GeocoderAnswer {
    companion object { var place: String? = null }

    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
        listOfNotNull(place?.let { p -> Address(Locale("es")).apply { locality = p } })
}

/** What the view shows, drawn into a bitmap. */
fun View.drawn(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

class Screen(val activity: MainActivity) {
    /** Lets the app run until the condition holds, or for at most the given time. */
    fun settle(seconds: Long = 20, until: Screen.() -> Boolean = { false }): Screen {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (!until() && System.currentTimeMillis() < end)
        return this
    }

    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        root(activity.window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun spinners(): Int = nodes().count { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }

    fun has(text: String) = texts().any { text in it }

    /** Taps the nearest clickable around the first text that contains the given one. */
    fun tap(text: String) {
        var n: SemanticsNode? = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Answers the app's last permission request as the user would. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(Device.app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As the system answers: through dispatchActivityResult, which also ends the pending request.
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }
}
