package com.quanetia.easytimepro.dashboard

import com.quanetia.easytimepro.field
import com.quanetia.easytimepro.read
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.quanetia.easytimepro.AppTest
import com.quanetia.easytimepro.R
import com.quanetia.easytimepro.answered
import com.quanetia.easytimepro.soap
import com.quanetia.easytimepro.activity.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.io.File
import java.util.Locale

/*
 * What the punch screens need of the device and the server in the tests of the dashboard and the
 * menu: a location fix, a street address for it, a media store for the camera's pictures, and
 * the server's record of the punches.
 */

private val context: Context get() = RuntimeEnvironment.getApplication()

/** Turns GPS on or off. */
fun gps(on: Boolean) = shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

/** A GPS fix at [lat], [lng] (from a mock provider if [mock]); the geocoder names it [street]. */
fun fix(lat: Double, lng: Double, street: String = "Am Sandtorkai 1, 20457 Hamburg", mock: Boolean = false) {
    gps(true)
    Places.found = listOf(Address(Locale.ENGLISH).apply {
        setAddressLine(0, street)
        countryCode = "DE"
        countryName = "Germany"
    })
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 10f
        time = System.currentTimeMillis()
        isMock = mock
    })
}

/** The device's geocoder: names every place as the last fix's street (test classes: @Config(shadows = [Places::class])). */
@Implements(Geocoder::class)
class Places {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = found.take(maxResults)

    companion object {
        @Volatile
        var found: List<Address> = emptyList()

        @Resetter
        @JvmStatic
        fun reset() {
            found = emptyList()
        }
    }
}

/**
 * The device's media store, as far as the camera's pictures use it: each image saved to a file
 * and found by it (test classes: @Config(shadows = [Media::class]), then Media.install()).
 */
@Implements(MediaStore.Images.Media::class)
class Media {
    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.ImageColumns.DATA)).apply { addRow(arrayOf(files[ContentUris.parseId(uri).toInt() - 1].absolutePath)) }
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        private val files = mutableListOf<File>()

        fun install() {
            Robolectric.setupContentProvider(Provider::class.java, MediaStore.AUTHORITY)
        }

        @JvmStatic
        @Implementation
        fun insertImage(resolver: ContentResolver, source: Bitmap, title: String?, description: String?): String {
            val file = File.createTempFile("image", ".jpg").apply { deleteOnExit() }
            file.outputStream().use { source.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            files += file
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size.toLong()).toString()
        }
    }
}

/** Calls [method] of [service] at the stand-in server as the logged-in user; answers the data. */
fun AppTest.ask(service: String, method: String, vararg params: Pair<String, Any>): Any = soap(service, method, *params).get("data")


/** Opens the dashboard's punch dialog once the dashboard has loaded. */
fun AppTest.punchDialog(main: MainActivity): View {
    answered()
    main.findViewById<View>(R.id.img_click).performClick()
    return dialog()!!.window!!.decorView
}

/** Today's punches of the logged-in user, as the server holds them. */
fun AppTest.punchesToday(): List<JSONObject> {
    val list = ask("ClockIn", "pull_transaction", "current_day" to System.currentTimeMillis() / 1000, "page_num" to 1) as JSONArray
    return (0 until list.length()).map { list.getJSONObject(it) }
}

/** Today's outdoor visits of the logged-in user (scheduled ones or the others), as the server reports them. */
fun AppTest.visitsToday(scheduled: Boolean): List<JSONObject> {
    val today = java.time.LocalDate.now().toString()
    val list = ask("OutDoorManagement", "outdoor_schedule_report", "start_date" to today, "end_date" to today,
        "schedule_type" to (if (scheduled) 0 else 1), "employee_id" to -1) as JSONArray
    return (0 until list.length()).map { list.getJSONObject(it) }
}

/** Picks item [index] of the drop-down [spinner] as a user does. */
fun AppTest.pick(spinner: View, index: Int) {
    spinner.performClick()
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
    list.performItemClick(list.getChildAt(index), index, index.toLong())
}

/** Takes a photo with the camera that [button] opens. */
fun AppTest.photo(main: Activity, dialog: View, button: Int, image: Int) {
    shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    dialog.findViewById<View>(button).performClick()
    val camera = shadowOf(main).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
    val thumbnail = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
    shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", thumbnail))
    waitUntil("the photo") { dialog.findViewById<ImageView>(image).drawable != null }
}

/** A field of the stand-in server's store (the company's lists, its settings). */
fun AppTest.company(name: String): Any = server.store().read(name)!!

/** Sets one of the company's settings at the stand-in server. */
fun AppTest.setting(name: String, value: Any) = company("settings").let { it.field(name).set(it, value) }
