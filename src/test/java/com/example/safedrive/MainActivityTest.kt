package com.example.safedrive

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun lastJs(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun startLoadsPageAsksPermissionsSetsDailyAlarmAndReleasesOnClose() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        val page = activity.assets.open("index.html").bufferedReader().readText()
        listOf("function addLog", "function updateSpeed", "window.updateOilPricesFromNative").forEach { assertTrue(it, it in page) }
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )

        val alarm = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertTrue(shadowOf(alarm.operation).savedIntent.getBooleanExtra("is_daily_start", false))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val start = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(15, start.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, start.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.startGPS()
        lastJs()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        controller.pause().stop().destroy()
        assertTrue(shadowOf(tts).isShutdown)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun gpsSendsSpeedUntilStoppedAndNeedsPermission() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.startGPS()
        assertTrue(lastJs().contains("สิทธิ์พิกัดตำแหน่งเข้าถึงไม่ได้"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.startGPS()
        lastJs()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { speed = 13.9f })
        assertEquals("updateSpeed(50)", lastJs())

        bridge.stopGPS()
        assertTrue(lastJs().contains("ปิดระบบเชื่อมดาวเทียม"))
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun speaksThaiOnlyOnceTheVoiceIsReady() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        bridge.speak("ขับช้าลง", 1.0f, 1.0f)
        assertTrue(lastJs().contains("ระบบเสียงภาษาไทยยังไม่พร้อมใช้งาน"))

        ShadowTextToSpeech.addLanguageAvailability(Locale("th", "TH"))
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge.speak("ขับช้าลง", 1.0f, 1.0f)
        assertTrue(lastJs().contains("กำลังพูด: \\\"ขับช้าลง\\\""))
        assertEquals("ขับช้าลง", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun playsTwoBeeps() {
        bridge.playBeep()
        Thread.sleep(600)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        assertTrue(lastJs().contains("Beep Native"))
    }

    @Test
    fun deviceIdComesFromAndroidIdOrFallback() {
        assertEquals("SD-FALL-BACK", bridge.getDeviceId())
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2-c3d4e5f6")
        assertEquals("SD-A1B2-C3D4", bridge.getDeviceId())
    }

    @Test
    fun shareOpensChooserWithText() {
        bridge.shareContent("ราคาน้ำมันวันนี้")
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("ราคาน้ำมันวันนี้", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
