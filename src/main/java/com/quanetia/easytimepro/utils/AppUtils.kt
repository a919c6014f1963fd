package com.quanetia.easytimepro.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.util.Base64
import android.widget.Toast
import java.io.ByteArrayOutputStream

/**
 * Small services the screens share: toasts, sizes, images, device and server facts.
 */
object AppUtils {

    @JvmStatic
    fun showToast(context: Context, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(context: Context, msg: String, duration: Int) {
        Toast.makeText(context, msg, duration).show()
    }

    /** A toast that stays long enough to be read while its screen closes. */
    fun showExitToast(context: Context, msg: String?) {
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_LONG).show()
    }

    /** The full address of a file the server names by its path. */
    fun getImgUrl(path: String): String = PreferencesUtils.getString("IPImgAddress") + path

    fun getVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun isDebugVersion(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun bitmapToBase64(bitmap: Bitmap?): String {
        if (bitmap == null) return ""
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** The picture a Base64 text holds, or null when it holds none. */
    fun decodeToImage(base64: String?): Bitmap? {
        if (base64.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** True when the fix comes from a mock location provider. */
    @Suppress("DEPRECATION")
    fun checkMockLocations(context: Context, location: Location): Boolean = location.isFromMockProvider

    fun isGPSEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    fun getPhoneWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getPhoneHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun getScreenWidth(context: Context): Int = getPhoneWidth(context)

    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** True for a dotted IPv4 address such as 192.168.1.20. */
    fun isIP(text: String): Boolean =
        text.matches(Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"))

    /** Forgets the login, so the next start asks for it again. */
    fun resetUserInfo() {
        PreferencesUtils.putString("Usertoken", "")
        PreferencesUtils.putString("UserRole", "")
        PreferencesUtils.putString("UserWrokNo", "")
    }
}
