package com.example.safedrive

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import oilserver.startOilPriceServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The price jobs against the stub server in stubs/oilserver, reached through safedrive.api. */
@RunWith(RobolectricTestRunner::class)
class OilPriceTest {
    private val pricesFile = File.createTempFile("prices", ".properties").apply {
        writeText(File("stubs/oilserver/prices.properties").readText())
    }
    private val server: HttpServer = startOilPriceServer(0, pricesFile)
    private val defaultTimeZone = TimeZone.getDefault()
    private val activity = run {
        System.setProperty("safedrive.api", "http://127.0.0.1:${server.address.port}")
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }.apply { shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    private val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
    private val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(notificationManager)
    private val prefs = activity.getSharedPreferences("safedrive_prefs", Context.MODE_PRIVATE)

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty("safedrive.api")
        TimeZone.setDefault(defaultTimeZone)
        pricesFile.delete()
    }

    private fun addPrices(vararg lines: String) = pricesFile.appendText(lines.joinToString("\n", "\n", "\n"))

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun pagePrices(): JSONObject {
        webView.evaluateJavascript("", null)
        bridge.checkNetworkOilPrices()
        waitFor { shadowOf(webView).lastEvaluatedJavascript?.startsWith("window.updateOilPricesFromNative") == true }
        return JSONObject(shadowOf(webView).lastEvaluatedJavascript.substringAfter("('").substringBeforeLast("')"))
    }

    private fun fuel(prices: JSONObject, brand: String, name: String) =
        prices.getJSONArray(brand).let { list -> (0 until list.length()).map { list.getJSONObject(it) }.single { it.getString("name") == name } }

    /** Sets the default time zone so that the local time now is hh:mm. */
    private fun localTimeIs(hh: Int, mm: Int) {
        val utcMinutes = (System.currentTimeMillis() / 60_000 % 1440).toInt()
        val offset = ((hh * 60 + mm - utcMinutes) % 1440 + 1440 + 720) % 1440 - 720
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
    }

    private fun pollAlarm() = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.action == "com.example.safedrive.CHECK_OIL_PRICE" }

    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The daily 15:00 alarm that MainActivity set fires, then the immediate poll it schedules. */
    private fun dailyStartAndPoll() {
        fire(alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getBooleanExtra("is_daily_start", false) })
        val poll = pollAlarm()!!
        assertTrue(poll.triggerAtTime <= System.currentTimeMillis() + 1000)
        fire(poll)
    }

    /** No poll is left, and no fetch started that would post a notification. */
    private fun assertStoppedWithoutFetching() {
        assertNull(pollAlarm())
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    private fun notification(id: Int): Notification? = notifications.getNotification(id)

    private fun text(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEXT)!!

    @Test
    fun multiStationPricesApplyBangchakChangeAndPttTomorrowPrice() {
        addPrices("brand.ptt.gasohol_95 = 35.25")
        val prices = pagePrices()
        assertEquals(listOf("bcp", "ptt", "shell"), prices.keys().asSequence().sorted().toList())
        val shell95 = fuel(prices, "shell", "แก๊สโซฮอล์ 95")
        assertEquals(35.55, shell95.getDouble("today"), 0.001)
        assertEquals(35.95, shell95.getDouble("tomorrow"), 0.001)
        assertEquals(46.44, fuel(prices, "shell", "แก๊สโซฮอล์ 95 พรีเมียม").getDouble("tomorrow"), 0.001)
        assertEquals(33.14, fuel(prices, "shell", "ดีเซล B7").getDouble("tomorrow"), 0.001)
        val ptt95 = fuel(prices, "ptt", "แก๊สโซฮอล์ 95")
        assertEquals(35.25, ptt95.getDouble("today"), 0.001)
        assertEquals(35.45, ptt95.getDouble("tomorrow"), 0.001)

        addPrices("down = multibrand")
        val fallback = pagePrices()
        assertEquals(listOf("bcp", "caltex", "pt", "ptt", "shell", "susco"), fallback.keys().asSequence().sorted().toList())
        assertEquals(35.05, fuel(fallback, "susco", "แก๊สโซฮอล์ 95").getDouble("today"), 0.001)
        assertEquals(35.45, fuel(fallback, "susco", "แก๊สโซฮอล์ 95").getDouble("tomorrow"), 0.001)
    }

    @Test
    fun priceChangeAlertsOnceAndStopsPolling() {
        localTimeIs(16, 0)
        dailyStartAndPoll()
        val receiver = shadowOf(activity.application).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<OilPriceReceiver>().single()
        assertTrue(shadowOf(receiver).wentAsync())
        waitFor { notification(1002) != null }
        assertTrue(text(notification(1002)!!).contains("+0.40"))
        waitFor { shadowOf(shadowOf(receiver).originalPendingResult).future.isDone }
        assertEquals(MainActivity::class.java.name, shadowOf(notification(1002)!!.contentIntent).savedIntent.component!!.className)
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), prefs.getString("last_notified_oil_date", ""))
        assertNull(pollAlarm())

        notificationManager.cancelAll()
        dailyStartAndPoll()
        assertStoppedWithoutFetching()
    }

    @Test
    fun unchangedPriceReportsAndPollsAgainThenPttTomorrowPriceAlerts() {
        localTimeIs(16, 0)
        addPrices("fuel.gasohol_95 = แก๊สโซฮอล์ 95 | Gasohol 95 | 36.05 | 36.05")
        dailyStartAndPoll()
        waitFor { notification(1003) != null }
        assertTrue(text(notification(1003)!!).contains("ราคายังคงเดิม"))
        val nextPoll = pollAlarm()!!
        assertEquals(15 * 60 * 1000.0, (nextPoll.triggerAtTime - System.currentTimeMillis()).toDouble(), 60_000.0)
        assertEquals(36.05f, prefs.getFloat("last_known_gas95_price", 0f), 0.001f)

        notificationManager.cancelAll()
        addPrices("down = bangchak")
        fire(nextPoll)
        waitFor { notification(1003) != null || notification(1002) != null }
        assertNull(notification(1002))

        addPrices("fuel.gasohol_95 = แก๊สโซฮอล์ 95 | Gasohol 95 | 36.05 | 36.85")
        fire(pollAlarm()!!)
        waitFor { notification(1002) != null }
        assertTrue(text(notification(1002)!!).contains("+0.80"))
    }

    @Test
    fun statusReportFollowsToggle() {
        localTimeIs(16, 0)
        addPrices("fuel.gasohol_95 = แก๊สโซฮอล์ 95 | Gasohol 95 | 35.05 | 35.05")
        bridge.setOilNotify15(false)
        dailyStartAndPoll()
        waitFor { pollAlarm()?.let { it.triggerAtTime > System.currentTimeMillis() + 60_000 } == true }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun outsideWindowStopsWithoutFetching() {
        localTimeIs(10, 0)
        addPrices("down = bangchak, ptt")
        dailyStartAndPoll()
        assertStoppedWithoutFetching()
    }
}
