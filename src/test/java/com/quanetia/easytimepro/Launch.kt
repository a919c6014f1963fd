/*
 * Walks a fresh install from the splash screen through the server dialog, the login and the menu,
 * and saves a PNG of each screen it reaches. The test drives each step by clicking views and then
 * hands the next activity to follow, so each step needs the screen that the one before it opened.
 * All images go through draw, which renders an activity's window, and optionally a dialog on top
 * of it, into the screens directory.
 */
package com.quanetia.easytimepro

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import com.quanetia.easytimepro.activity.AttendanceActivity
import com.quanetia.easytimepro.activity.ContactActivity
import com.quanetia.easytimepro.activity.LoginActivity
import com.quanetia.easytimepro.activity.MenuActivity
import com.quanetia.easytimepro.activity.MyWelcomeActivity
import com.quanetia.easytimepro.activity.NotificationsActivity
import com.quanetia.easytimepro.activity.ProfileActivity
import com.quanetia.easytimepro.activity.ReportActivity
import com.quanetia.easytimepro.activity.ScheduleActivity
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: a new install of the app, opened from its launcher activity, pointed at the
 * stand-in server through its own server dialog, logged in, and walked through the menu and its
 * tiles. Each
 * screen it reaches is drawn to <build dir>/screens/<name>.png and its name printed.
 * Run: mvn test -Dtest=Launch
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launch : AppTest() {
    /**
     * The folder comes from the screens.dir system property; without it, target/screens is taken
     * relative to the working directory.
     */
    private val screens = File(System.getProperty("screens.dir", "target/screens"))

    /**
     * Renders the activity's decor view at its laid-out size, so it must run after layout, because
     * a zero width or height makes createBitmap throw.
     */
    private fun draw(name: String, activity: Activity, vararg over: View) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Each overlay first dims everything drawn so far with black at alpha 120, so two overlays
        // darken the screen twice.
        for (view in over) {
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            canvas.save()
            // Centres the overlay: with a 720x1280 window and a 600x400 dialog, the shift is (60,
            // 440).
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // The folder is created here, so a clean build directory needs no setup.
        screens.mkdirs()
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name")
    }

    @Test
    fun start() {
        // a new install: nothing saved yet
        application().getSharedPreferences("EasyTimePro", Context.MODE_PRIVATE).edit().clear().commit()

        // The splash is given 1500 ms and is then expected to have started the login screen.
        val splash = start(MyWelcomeActivity::class.java)
        draw("splash", splash)
        later(1500)
        val login = follow(splash, LoginActivity::class.java)
        draw("login", login)

        // The IP tab has to be chosen before its four address fields and port are filled.
        login.findViewById<View>(R.id.serverConfig).performClick()
        val settings = dialog()!!
        settings.findViewById<View>(R.id.btnIP).performClick()
        val parts = listOf(R.id.ip_first_value, R.id.ip_second_value, R.id.ip_third_value, R.id.ip_forth_value)
        "127.0.0.1".split('.').forEachIndexed { i, part -> settings.findViewById<EditText>(parts[i]).setText(part) }
        // Only the text after the last colon is kept, so an address ending in ":8080" puts 8080 in
        // the port field.
        settings.findViewById<EditText>(R.id.portEditText).setText(server.imgAddress().substringAfterLast(':'))
        later(100)
        // The dialog's own window is passed as the overlay, because the activity's decor view does
        // not include the dialog.
        draw("server-settings", login, settings.window!!.decorView)
        settings.findViewById<View>(R.id.saveButton).performClick()
        later(1000)

        val dashboard = login("1001", "anna123")
        // Drawing waits until the record list has an adapter, because before that the dashboard
        // shows no data.
        waitUntil("the dashboard's data") { dashboard.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rlvRecordMain).adapter != null }
        later(500)
        draw("dashboard", dashboard)

        dashboard.findViewById<View>(R.id.base_menu).performClick()
        later(1000)
        val menu = follow(dashboard, MenuActivity::class.java)
        later(2000)
        draw("menu", menu)

        // Each entry holds the image name, the menu tile to click and the activity that the tile
        // must open.
        val tiles = listOf(
            Triple("profile", R.id.lay_Profile, ProfileActivity::class.java),
            Triple("schedule", R.id.lay_Schedule, ScheduleActivity::class.java),
            Triple("notifications", R.id.lay_Notifications, NotificationsActivity::class.java),
            Triple("attendance", R.id.lay_Attendance, AttendanceActivity::class.java),
            Triple("reports", R.id.lay_Reports, ReportActivity::class.java),
            Triple("contacts", R.id.lay_Contact, ContactActivity::class.java))
        // Every tile is clicked on the same menu, so each iteration relies on the menu still being
        // the activity that started the next screen.
        for ((name, tile, screen) in tiles) {
            menu.findViewById<View>(tile).performClick()
            val opened = follow(menu, screen)
            later(500)
            // The pauses on either side of answered give the opened screen's requests time to come
            // back before it is drawn.
            answered()
            later(500)
            draw(name, opened)
        }
    }

    private fun application() = org.robolectric.RuntimeEnvironment.getApplication()
}
