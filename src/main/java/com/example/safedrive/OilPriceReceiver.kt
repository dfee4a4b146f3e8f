/*
 * Runs a self-rescheduling afternoon poll of two fuel-price web services and posts a notification
 * when tomorrow's Gasohol 95 price differs from today's. Each alarm broadcast enters onReceive,
 * which checks the time window and the once-per-day flag in the safedrive_prefs SharedPreferences,
 * then moves the work to a background thread that calls checkAndNotify. checkAndNotify asks the
 * JSON service first and turns to fetchPttSoapPrices over SOAP only when that fetch or parse
 * failed. It then either notifies and calls cancelPoll, or posts a status report and calls
 * scheduleNextPoll for the next slot. The chain relies on scheduleNextPoll and cancelPoll building
 * the same PendingIntent, and on the baseline price that the JSON path stores for the SOAP path.
 */
package com.example.safedrive

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so each broadcast starts only from what SharedPreferences and the one pending
 * alarm hold.
 */
class OilPriceReceiver : BroadcastReceiver() {

    /**
     * Entry point for both the daily start and every polling alarm; on the polling path it returns
     * before any network work whenever the clock or the daily flag says to stop.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val isDailyStart = intent.getBooleanExtra("is_daily_start", false)
        val prefs = context.getSharedPreferences("safedrive_prefs", Context.MODE_PRIVATE)

        if (isDailyStart) {
            Log.d("OilPriceReceiver", "Daily 15:00 start triggered.")
            // Start polling right away
            scheduleNextPoll(context, 0)
            // Returns before the time and date checks, so those checks run only when the
            // zero-delay alarm fires and comes back through the polling path.
            return
        }

        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // Minutes since local midnight, for example 15:00 gives 900 and 21:30 gives 1290; both
        // ranges below are inclusive.
        val totalMinutes = hour * 60 + minute

        // Active window: 15:00 (900 min) to 21:30 (1290 min)
        // BUT also allow a one-time poll in the 22:00–22:10 late-night window
        val isWithinRegularWindow = totalMinutes in 900..1290
        val isLateNightCheck = totalMinutes in 1320..1330 // 22:00–22:10

        if (!isWithinRegularWindow && !isLateNightCheck) {
            Log.d("OilPriceReceiver", "Outside polling hours (15:00 - 21:30, or 22:00 late-night). Stopping poll.")
            // Clears any pending alarm, so the chain ends until another daily-start broadcast
            // arrives.
            cancelPoll(context)
            return
        }

        // Check if we already notified today (prevent duplicate notifications)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayStr = sdf.format(Date())
        val lastNotifiedDate = prefs.getString("last_notified_oil_date", "")
        // Only checkAndNotify writes this flag, after a change notice, so once it is set every
        // later broadcast that day ends the chain here.
        if (lastNotifiedDate == todayStr) {
            Log.d("OilPriceReceiver", "Price already changed and notified today ($todayStr). Stopping poll.")
            cancelPoll(context)
            return
        }

        // Poll Bangchak API. goAsync keeps the broadcast, and so the process, alive until the
        // fetch has finished.
        val pendingResult = goAsync()
        // The network calls must not run on the main thread; finish in the finally block ends the
        // broadcast even if checkAndNotify throws.
        Thread {
            try {
                checkAndNotify(context)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    /**
     * Works out a price-change message, with the SOAP service as a fallback, then either notifies
     * and stops, or reports and books the next alarm. fetchFailed steers both the fallback and the
     * wording of the report.
     */
    private fun checkAndNotify(context: Context) {
        val prefs = context.getSharedPreferences("safedrive_prefs", Context.MODE_PRIVATE)
        var responseBody: String? = null
        var fetchFailed = false

        try {
            val url = oilApiUrl("https://oil-price.bangchak.co.th/ApiOilPrice2/th")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Connect and read each get 15 s, so one failed attempt here waits at most about 30 s
            // before the SOAP fallback.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            
            val code = conn.responseCode
            // Any status other than 200 counts as a failure and sends control to the SOAP
            // fallback.
            if (code == 200) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                responseBody = sb.toString()
            } else {
                fetchFailed = true
            }
        } catch (e: Exception) {
            Log.e("OilPriceReceiver", "Fetch failed: ${e.message}")
            fetchFailed = true
        }

        var priceShiftMessage: String? = null

        // Reached only with a 200 body; a failed fetch skips parsing and keeps fetchFailed for the
        // fallback below.
        if (responseBody != null && !fetchFailed) {
            var oilListStr: String? = null
            try {
                // Object mode: the oil list sits in value[0].OilList
                val value = JSONObject(responseBody).optJSONArray("value")
                // If value is missing or empty, oilListStr stays null and the body itself is
                // parsed as the array below.
                if (value != null && value.length() > 0) {
                    val firstObj = value.getJSONObject(0)
                    oilListStr = firstObj.optString("OilList", "")
                }
            } catch (e: Exception) {
                // try array mode
                try {
                    val arr = JSONArray(responseBody)
                    if (arr.length() > 0) {
                        oilListStr = arr.getJSONObject(0).optString("OilList", "")
                    }
                } catch (e1: Exception) {
                    // Neither shape matched; fall through to the direct array parse below
                }
            }

            // An object body with no usable OilList makes JSONArray(responseBody) throw here,
            // which lands in the parse-failure branch and so triggers the SOAP fallback.
            try {
                val oilArray = if (!oilListStr.isNullOrEmpty()) {
                    JSONArray(oilListStr)
                } else {
                    JSONArray(responseBody) // Fallback if it's a direct array
                }

                if (oilArray.length() > 0) {
                    for (i in 0 until oilArray.length()) {
                        val item = oilArray.getJSONObject(i)
                        // Reads OilName and falls back to a name key; an item with neither gets an
                        // empty name and never matches.
                        val name = item.optString("OilName", item.optString("name", ""))
                        // Match "Gasohol 95", "แก๊สโซฮอล์ 95" or "G95"
                        if (name.contains("Gasohol 95") || name.contains("แก๊สโซฮอล์ 95") || name.contains("G95")) {
                            // A missing or non-numeric price reads as 0.0, which the
                            // greater-than-zero guards below treat as absent.
                            val todayPrice = item.optDouble("PriceToday", item.optDouble("today", 0.0))
                            val tomorrowPrice = item.optDouble("PriceTomorrow", item.optDouble("tomorrow", 0.0))

                            // Update last known baseline price
                            if (todayPrice > 0.0) {
                                // This baseline is the only price the SOAP fallback can compare
                                // against, so it is refreshed on every successful read.
                                prefs.edit().putFloat("last_known_gas95_price", todayPrice.toFloat()).apply()
                            }

                            // Check if posted for tomorrow and changed
                            if (todayPrice > 0.0 && tomorrowPrice > 0.0 && todayPrice != tomorrowPrice) {
                                // Today 36.05 and tomorrow 36.55 give a diff of about
                                // 0.5000000000000142, shown as +0.50; a fall to 35.55 shows -0.50,
                                // since the format keeps the sign.
                                val diff = tomorrowPrice - todayPrice
                                if (diff > 0.0) {
                                    priceShiftMessage = "แก๊สโซฮอล์ 95 ปรับขึ้น +${String.format(Locale.US, "%.2f", diff)} บาท/ลิตร พรุ่งนี้!"
                                } else {
                                    priceShiftMessage = "แก๊สโซฮอล์ 95 ปรับลดลง ${String.format(Locale.US, "%.2f", diff)} บาท/ลิตร พรุ่งนี้!"
                                }
                            }
                            // Only the first matching item is used, even when several names match.
                            break
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("OilPriceReceiver", "Parse failed: ${e.message}")
                // A parse failure is treated like a failed fetch, so the SOAP fallback runs.
                fetchFailed = true
            }
        }

        // If Bangchak JSON is down, query PTT SOAP for next day's prices
        if (priceShiftMessage == null && fetchFailed) {
            Log.d("OilPriceReceiver", "Bangchak fetch failed or empty. Trying PTT SOAP as fallback...")
            // Returns an empty list on any failure, which leaves fetchFailed true and leads to the
            // connection-error report.
            val pttSoapPrices = fetchPttSoapPrices()
            if (pttSoapPrices.isNotEmpty()) {
                // Only the first entry's date is checked, and it stands for the whole list.
                val firstDate = pttSoapPrices[0].dateStr
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val tomorrowCal = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, 1)
                }
                val tomorrowStr = sdf.format(tomorrowCal.time)

                // Matches a PRICE_DATE that begins with tomorrow's yyyy-MM-dd text in the local
                // time zone, whatever follows it.
                if (firstDate.startsWith(tomorrowStr)) {
                    // It's official for tomorrow! Compare with last known price
                    fetchFailed = false // PTT answered, so no connection-error report
                    // Exact, case-sensitive match on the English product name, which the request
                    // asks for with Language en.
                    val soap95 = pttSoapPrices.find { it.productName == "Gasohol 95" }
                    if (soap95 != null) {
                        val soapTomorrowPrice = soap95.price
                        // Tomorrow's PTT price is compared with the last Bangchak today-price
                        // stored in prefs. If none was ever stored, the fixed default is used. The
                        // float is read back through its decimal text, so a stored 36.05 equals
                        // 36.05.
                        val lastKnownPrice = prefs.getFloat("last_known_gas95_price", 37.45f).toString().toDouble()

                        // With a stored 36.05 and a SOAP price of 35.55, diff is about -0.50 and
                        // the fall text is used; equal prices send nothing and polling continues.
                        if (soapTomorrowPrice > 0.0 && lastKnownPrice > 0.0 && soapTomorrowPrice != lastKnownPrice) {
                            val diff = soapTomorrowPrice - lastKnownPrice
                            if (diff > 0.0) {
                                priceShiftMessage = "แก๊สโซฮอล์ 95 ปรับขึ้น +${String.format(Locale.US, "%.2f", diff)} บาท/ลิตร พรุ่งนี้!"
                            } else {
                                priceShiftMessage = "แก๊สโซฮอล์ 95 ปรับลดลง ${String.format(Locale.US, "%.2f", diff)} บาท/ลิตร พรุ่งนี้!"
                            }
                        }
                    }
                } else {
                    // PTT SOAP is successfully fetched but doesn't have new tomorrow price yet.
                    // Just stay quiet and let the next scheduled poll occur.
                    fetchFailed = false // suppress sending the error notification
                }
            }
        }

        // A change notice is sent at most once per day, because of the flag written below and
        // checked in onReceive.
        if (priceShiftMessage != null) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val todayStr = sdf.format(Date())
            // Written before the notification, so every later broadcast today stops in onReceive.
            prefs.edit().putString("last_notified_oil_date", todayStr).apply()
            
            // Send an urgent price-change notification
            sendNotification(
                context,
                "⛽ แจ้งเตือนด่วน! ราคาน้ำมันเปลี่ยนแปลง",
                priceShiftMessage,
                1002
            )
            
            // Price has shifted/posted! Stop polling immediately.
            cancelPoll(context)
        } else {
            // Check if user has enabled the 15:00 notification toggle
            val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            // Defaults to on when the setting was never saved.
            val notify15Enabled = prefs.getBoolean("oil_notify_15", true)
            if (notify15Enabled) {
                // fetchFailed is still true when PTT returned nothing, which shows the
                // connection-error text.
                val msg = if (fetchFailed) {
                    "เกิดข้อผิดพลาดชั่วคราวในการเชื่อมต่อกับเซิร์ฟเวอร์ราคาน้ำมัน"
                } else {
                    "ตรวจสอบราคาน้ำมันแล้ว: ราคายังคงเดิมปกติ"
                }
                // Id 1003 differs from the change notice's 1002, so each report replaces the
                // previous report but never a change notice.
                sendNotification(
                    context,
                    "⛽ SafeDrive รายงานราคาน้ำมัน ($currentTime)",
                    msg,
                    1003
                )
            }

            // Check if we have slots left today (until 21:30 = 1290 min)
            val cal = Calendar.getInstance()
            val h = cal.get(Calendar.HOUR_OF_DAY)
            val m = cal.get(Calendar.MINUTE)
            val tm = h * 60 + m

            // The clock is read again after the network calls, which can take tens of seconds, so
            // the choice of slot uses the time after the fetch.
            if (tm < 1290) {
                // Regular slot: schedule next poll in 15 minutes
                scheduleNextPoll(context, 15 * 60 * 1000)
            } else if (tm in 1290..1319) {
                // After 21:30 but before 22:00: stop until late-night check
                // Schedule late-night check at 22:00
                val lateNightCal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 22)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                // Called at 21:30 (1290), this gives about 1,800,000 ms, so the alarm lands at
                // 22:00, inside the late-night window.
                val delayMs = lateNightCal.timeInMillis - System.currentTimeMillis()
                if (delayMs > 0) {
                    // The delay is under 30 minutes here, so it fits in an Int.
                    scheduleNextPoll(context, delayMs.toInt())
                    Log.d("OilPriceReceiver", "Scheduled late-night check at 22:00 (delay: ${delayMs/1000}s)")
                } else {
                    // Reached only if 22:00 has already passed on the clock, so the day's chain
                    // ends.
                    cancelPoll(context)
                }
            } else {
                // Late-night check done (or past it) and no luck — stop for the day
                Log.d("OilPriceReceiver", "Late-night check completed. Stopping poll for today.")
                cancelPoll(context)
            }
        }
    }

    /**
     * Books one alarm delayMs from now; polling goes on only because each run books the next one.
     */
    private fun scheduleNextPoll(context: Context, delayMs: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, OilPriceReceiver::class.java).apply {
            action = "com.example.safedrive.CHECK_OIL_PRICE"
        }
        // Request code 1002, this component and this action form the identity that cancelPoll must
        // rebuild, and using the same PendingIntent replaces any earlier pending alarm instead of
        // adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 1002, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val triggerTime = System.currentTimeMillis() + delayMs
        // RTC_WAKEUP with setAndAllowWhileIdle uses wall-clock time and can fire while the device
        // is idle.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerTime,
            pendingIntent
        )
    }

    /**
     * Stops the chain by removing the pending alarm that scheduleNextPoll created.
     */
    private fun cancelPoll(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, OilPriceReceiver::class.java).apply {
            action = "com.example.safedrive.CHECK_OIL_PRICE"
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled when no poll is pending.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 1002, intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Also cancels the PendingIntent itself, so a later FLAG_NO_CREATE lookup finds
            // nothing.
            pendingIntent.cancel()
        }
    }

    /**
     * Posts or replaces the notification with the given id; tapping it opens MainActivity.
     */
    private fun sendNotification(context: Context, title: String, text: String, id: Int) {
        // Called before every post, so the channel exists even on the first notification.
        createNotificationChannel(context)
        val builder = NotificationCompat.Builder(context, "safedrive_alerts")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        val openIntent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // From API 33 on, posting needs the runtime permission; without it the notification is
        // dropped and nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                manager.notify(id, builder.build())
            }
        } else {
            manager.notify(id, builder.build())
        }
    }

    /**
     * Creating a channel that already exists does not add a second one, so calling this on every
     * post is fine; below API 26 there are no channels.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "SafeDrive Alerts"
            val descriptionText = "Notifications for SafeDrive oil prices and alerts"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("safedrive_alerts", name, importance).apply {
                description = descriptionText
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * One FUEL entry from the SOAP reply; a missing tag gives an empty string, and a missing or
     * unreadable price gives 0.0.
     */
    private class PttSoapPrice(
        val productName: String,
        val price: Double,
        val dateStr: String
    )

    /**
     * Posts a CurrentOilPrice SOAP request and scans the reply with regexes instead of an XML
     * parser; on a non-200 status or any exception it returns whatever entries it has collected,
     * usually none.
     */
    private fun fetchPttSoapPrices(): List<PttSoapPrice> {
        val resultList = mutableListOf<PttSoapPrice>()
        try {
            val url = oilApiUrl("https://orapiweb.pttor.com/oilservice/OilPrice.asmx")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            conn.setRequestProperty("SOAPAction", "http://www.pttor.com/CurrentOilPrice")
            // Needed before outputStream can be used to send the envelope body.
            conn.doOutput = true

            val soapBody = """<?xml version="1.0" encoding="utf-8"?>
<soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
  <soap:Body>
    <CurrentOilPrice xmlns="http://www.pttor.com">
      <Language>en</Language>
    </CurrentOilPrice>
  </soap:Body>
</soap:Envelope>"""

            val os = conn.outputStream
            os.write(soapBody.toByteArray(Charsets.UTF_8))
            os.flush()
            // The body is fully written and closed before responseCode sends the request and reads
            // the reply.
            os.close()

            val code = conn.responseCode
            if (code == 200) {
                val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()

                val xmlRes = sb.toString()
                // The SOAP result carries the price XML as escaped text
                val xmlUnescaped = xmlRes.replace("&lt;", "<").replace("&gt;", ">")

                // DOTALL lets one FUEL block span lines, and the reluctant group stops each match
                // at its own closing tag; the inner patterns have no DOTALL, so their values must
                // sit on one line.
                val fuelRegex = java.util.regex.Pattern.compile("""<FUEL>(.*?)</FUEL>""", java.util.regex.Pattern.DOTALL)
                val dateRegex = java.util.regex.Pattern.compile("""<PRICE_DATE>(.*?)</PRICE_DATE>""")
                val productRegex = java.util.regex.Pattern.compile("""<PRODUCT>(.*?)</PRODUCT>""")
                val priceRegex = java.util.regex.Pattern.compile("""<PRICE>(.*?)</PRICE>""")

                val matcher = fuelRegex.matcher(xmlUnescaped)
                while (matcher.find()) {
                    val fuelBlock = matcher.group()
                    val dtMatcher = dateRegex.matcher(fuelBlock)
                    // The first PRICE_DATE inside this FUEL block, or empty when the tag is
                    // missing.
                    val date = if (dtMatcher.find()) dtMatcher.group(1) ?: "" else ""

                    val pdMatcher = productRegex.matcher(fuelBlock)
                    val product = if (pdMatcher.find()) pdMatcher.group(1) ?: "" else ""

                    val prMatcher = priceRegex.matcher(fuelBlock)
                    // An unparseable price becomes 0.0, which the caller's greater-than-zero check
                    // skips.
                    val price = if (prMatcher.find()) prMatcher.group(1)?.toDoubleOrNull() ?: 0.0 else 0.0

                    resultList.add(PttSoapPrice(product, price, date))
                }
            }
        } catch (e: Exception) {
            Log.e("OilPriceReceiver", "SOAP Fetch failed: ${e.message}")
        }
        return resultList
    }
}

/**
 * The oil-price services' URL, or, when the safedrive.api system property names a base such as
 * http://127.0.0.1:8080, the same path on that base.
 */
internal fun oilApiUrl(url: String): URL {
    // Without the system property, the given URL is used unchanged.
    val base = System.getProperty("safedrive.api") ?: return URL(url)
    // file keeps the path and query, so a base ending in a slash plus /ApiOilPrice2/th gives the
    // base, one slash and that path, with the original host dropped.
    return URL(base.trimEnd('/') + URL(url).file)
}
