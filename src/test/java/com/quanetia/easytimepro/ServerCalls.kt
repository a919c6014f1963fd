package com.quanetia.easytimepro

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.quanetia.easytimepro.utils.PreferencesUtils
import com.quanetia.easytimepro.utils.soap.ThreadFactory
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadPoolExecutor

/*
 * Helpers of the tests: a SOAP call to the stand-in server as another user or the logged-in one
 * (to make the requests and decisions that the screens then show, or to read what the server
 * holds), the rows a RecyclerView shows, a wait for the app's calls under way, and a look into the
 * stand-ins' own state.
 */

/** Calls [method] of [service] with the logged-in user's token (or [token]); answers the JSON wrapper. */
fun AppTest.soap(service: String, method: String, vararg params: Pair<String, Any>, token: String = PreferencesUtils.getString("Usertoken")): JSONObject {
    val body = (params.toList() + ("token" to token)).joinToString("") { (k, v) -> "<$k>${v.toString().replace("&", "&amp;").replace("<", "&lt;")}</$k>" }
    val connection = URL(server.ipAddress() + "BioTimeApp$service/soap").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8")
    connection.outputStream.use {
        it.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                "<$method>$body</$method></soap:Body></soap:Envelope>").toByteArray())
    }
    val answer = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    val json = answer.substringAfter("<result>").substringBefore("</result>")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    return JSONObject(json)
}

/** A token of another user, logged in at the server alone. */
fun AppTest.tokenOf(user: String, password: String): String =
    soap("Login", "login", "username" to user, "password" to password).getJSONObject("data").getString("token")

/** Applies for leave as the logged-in user (or [token]'s), [day] days from now at 09:00-18:00; answers its code. */
fun AppTest.applyForLeave(day: Long, remark: String, token: String = PreferencesUtils.getString("Usertoken")): Int {
    val start = java.time.LocalDate.now().plusDays(day).atTime(9, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond()
    val data = soap("Leave", "apply", "leave_type" to 1, "start" to start, "end" to start + 9 * 3600, "remark" to remark,
        "leave_payment_type" to 1, "day_type" to 1, token = token).getJSONObject("data")
    return data.getInt("code")
}

/** The rows that [list] shows, laid out at a phone's size. */
fun AppTest.rowsOf(list: RecyclerView): List<View> {
    later(20)
    list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Scrolls [list] to its end, pulls its refresh layout up there as a finger does to load more, and waits for the answer. */
fun AppTest.loadMore(list: RecyclerView) {
    list.scrollToPosition(list.adapter!!.itemCount - 1)
    later(20)
    val pool = ThreadFactory.getExecutorService() as ThreadPoolExecutor
    val calls = pool.completedTaskCount
    val now = SystemClock.uptimeMillis()
    for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f))
        (list.parent as View).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    waitUntil("the load-more") { pool.completedTaskCount > calls }
    answered()
}

/** Loads more of [list] while the server can't be reached. */
fun AppTest.loadMoreUnreachable(list: RecyclerView) {
    PreferencesUtils.putString("IPAddress", "http://127.0.0.1:1/webservice/rpc/")
    loadMore(list)
    PreferencesUtils.putString("IPAddress", server.ipAddress())
}

/** Runs the main thread until no SOAP call of the app is under way and their answers have been handled. */
fun AppTest.answered() {
    val pool = ThreadFactory.getExecutorService() as ThreadPoolExecutor
    var quiet = 0
    waitUntil("the server's answers") {
        quiet = if (pool.activeCount == 0) quiet + 1 else 0
        quiet > 2
    }
}

/** A field of one of the stand-in's objects, which keep their state to themselves. */
fun Any.field(name: String): java.lang.reflect.Field = javaClass.getDeclaredField(name).apply { isAccessible = true }

fun Any.read(name: String): Any? = field(name).get(this)
