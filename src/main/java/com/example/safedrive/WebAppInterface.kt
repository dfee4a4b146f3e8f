/*
 * Bridges a WebView page to native Android services. The page calls the @JavascriptInterface
 * methods, and results go back through evaluateJavascript calls to page functions such as addLog,
 * updateSpeed and window.updateOilPricesFromNative. Bridge calls arrive off the UI thread, so
 * every evaluateJavascript call and all GPS and speech work are posted to the WebView's thread;
 * the second beep and the oil price fetch run on threads of their own. GPS listening state and the
 * speech engine live in the instance, and onDestroy releases them. Oil prices from three network
 * sources are merged into one JSON object per station brand, with built-in prices when no station
 * data can be read.
 */
package com.example.safedrive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance is both the LocationManager listener for GPS updates and the TextToSpeech init
 * callback. The WebView's page has to define the script functions this class calls.
 */
class WebAppInterface(private val context: Context, private val webView: WebView) : LocationListener, TextToSpeech.OnInitListener {
    /**
     * Taken once from the given context and used both to register and to remove this instance as
     * the GPS listener.
     */
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * True while this instance is registered for GPS updates. It stops startGPS from registering
     * twice and stops stopGPS and onDestroy from removing a listener that is not registered. It is
     * changed only inside blocks posted to the WebView's thread.
     */
    private var isListening = false
    /**
     * Set once in init. speak copies it into a local value so that the null check and the calls
     * use the same reference.
     */
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only when onInit reports success and the Thai locale is usable. Until then, or
     * if setup fails, speak logs a warning instead of speaking.
     */
    private var ttsInitialized = false

    /**
     * TextToSpeech setup is asynchronous: the constructor returns at once and onInit runs later,
     * so any speak call made before that callback finds ttsInitialized false.
     */
    init {
        // Initialize Native Thai Text-to-Speech Engine
        tts = TextToSpeech(context, this)
    }

    /**
     * Receives the engine's setup result. A status other than SUCCESS leaves ttsInitialized false,
     * so the engine is then never used for speech.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // setLanguage returns a code rather than throwing. Only LANG_MISSING_DATA and
            // LANG_NOT_SUPPORTED count as failure, so every other code, including the country and
            // variant available results, marks the engine ready.
            val result = tts?.setLanguage(Locale("th", "TH"))
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Thai language voice not installed on this device
                ttsInitialized = false
            } else {
                ttsInitialized = true
            }
        }
    }

    /**
     * Called from page JavaScript on the bridge thread. The work is posted to the WebView's
     * thread, so requestLocationUpdates registers on that thread's Looper and onLocationChanged is
     * delivered there. A call made while already listening does nothing; every other outcome is
     * reported back through addLog.
     */
    @JavascriptInterface
    fun startGPS() {
        webView.post {
            try {
                if (!isListening) {
                    // This method never asks for the permission; it only checks it. When the
                    // permission is not granted, the page gets an error line and no listener is
                    // registered.
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Min time 1000ms, min distance 0.0f for higher frequency real-time tracking
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
                        // Set only after the request returns normally. If requestLocationUpdates
                        // throws, the flag stays false and a later call can try again.
                        isListening = true
                        webView.evaluateJavascript("addLog('🟢 [GPS] เริ่มดึงข้อมูลพิกัดและความเร็วจากดาวเทียม')", null)
                    } else {
                        webView.evaluateJavascript("addLog('❌ [GPS] สิทธิ์พิกัดตำแหน่งเข้าถึงไม่ได้ในแอปพลิเคชัน')", null)
                    }
                }
            } catch (e: Exception) {
                // Failures such as a SecurityException, or an IllegalArgumentException when the
                // GPS provider does not exist, become an error line in the page log.
                webView.evaluateJavascript("addLog('❌ [GPS] เกิดข้อผิดพลาดการดึงข้อมูล: ${e.message}')", null)
            }
        }
    }

    /**
     * Posted to the same thread as startGPS, so starts and stops run in call order and the
     * isListening check cannot interleave with a pending start. Calling it while not listening
     * does nothing, and an exception from removeUpdates is dropped without a log line.
     */
    @JavascriptInterface
    fun stopGPS() {
        webView.post {
            try {
                if (isListening) {
                    locationManager.removeUpdates(this)
                    isListening = false
                    webView.evaluateJavascript("addLog('🔴 [GPS] ปิดระบบเชื่อมดาวเทียมแล้ว')", null)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Real Android Native implementation of Text To Speech using standard system voice
     */
    @JavascriptInterface
    fun speak(text: String, pitch: Float, rate: Float) {
        // The engine is used on the WebView's thread after the bridge call has returned. Pitch and
        // rate are stored on the engine, so they stay in force for later utterances until the next
        // call changes them; 1.0 is the normal value for each.
        webView.post {
            try {
                val engine = tts
                if (ttsInitialized && engine != null) {
                    engine.setPitch(pitch)
                    engine.setSpeechRate(rate)
                    // QUEUE_FLUSH drops whatever is still being spoken or queued, so the newest
                    // call always wins. Every call uses the same utterance id.
                    engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "SafeDriveTTS")
                    // JSONObject.quote turns the whole message, including the caller's text, into
                    // an escaped double-quoted JavaScript string literal. Quotes or line breaks in
                    // the text therefore cannot end the addLog argument early.
                    webView.evaluateJavascript("addLog(${JSONObject.quote("🔊 [TTS Native] กำลังพูด: \"$text\"")})", null)
                } else {
                    webView.evaluateJavascript("addLog('⚠️ [TTS Native] ระบบเสียงภาษาไทยยังไม่พร้อมใช้งาน')", null)
                }
            } catch (e: Exception) {
                webView.evaluateJavascript("addLog('❌ [TTS Native] เกิดข้อผิดพลาด: ${e.message}')", null)
            }
        }
    }

    /**
     * Plays a double beep on the notification stream
     */
    @JavascriptInterface
    fun playBeep() {
        // Unlike the other bridge methods, the tones start directly on the bridge thread and only
        // the log call is posted. Volume 100 is the top of ToneGenerator's 0 to 100 range. The
        // ToneGenerator constructor can throw when audio cannot be set up, and that lands in the
        // catch below.
        try {
            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
            // startTone returns at once, and the 150 ms duration ends the first tone by itself.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            
            // Second beep on a background thread
            Thread {
                try {
                    // Timing: the first tone plays from 0 to 150 ms, a 100 ms gap follows, and the
                    // second tone plays from 250 ms to 400 ms.
                    Thread.sleep(250)
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    // Let the second beep finish before the generator is released below.
                    Thread.sleep(150)
                } catch (e: Exception) {
                    // ignore interruption
                } finally {
                    // Runs in finally, so the generator's native resources are freed even when a
                    // sleep is interrupted. Nothing touches the generator after this point.
                    toneGenerator.release()
                }
            }.start()
            
            // This success line is posted as soon as the thread starts, before the second tone has
            // played.
            webView.post {
                webView.evaluateJavascript("addLog('🔊 [Beep Native] ส่งเสียงเตือนภัยระบบเริ่มต้น')", null)
            }
        } catch (e: Exception) {
            webView.post {
                webView.evaluateJavascript("addLog('❌ [Beep Native] เล่นเสียงล้มเหลว: ${e.message}')", null)
            }
        }
    }

    /**
     * Delivered on the Looper of the thread that registered, here the WebView's thread, about once
     * a second while listening. location.speed is 0.0 when the fix carries no speed, so the page
     * then shows 0.
     */
    override fun onLocationChanged(location: Location) {
        // Speed from satellite is returned in meters/second. Convert to km/h.
        val speedMs = location.speed
        // Worked example: 13.9 m/s × 3.6 = 50.04, and Math.round(Float) turns that into the Int
        // 50, so updateSpeed always receives a whole number.
        val speedKmh = Math.round(speedMs * 3.6f)
        
        webView.post {
            webView.evaluateJavascript("updateSpeed($speedKmh)", null)
        }
    }

    /**
     * Provider events are ignored: when GPS is switched off, updates simply stop and the page is
     * not told. onStatusChanged is deprecated and is not called on Android 10 and above.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /**
     * Return Device ID in SD-XXXX-XXXX format
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        // On Android 8.0 and above, ANDROID_ID differs per app signing key and user, so the result
        // stays stable for this app on this device but differs between apps.
        val androidIdRaw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val validId = androidIdRaw ?: "FALLBACKID123"
        // Worked example: a raw id of a1b2c3d4e5f6 becomes A1B2C3D4E5F6 and gives SD-A1B2-C3D4.
        // When the id is null, the literal fallback cleans to FALLBACKID123 and gives
        // SD-FALL-BACK.
        val cleanAndroidId = validId.replace("[^A-Za-z0-9]".toRegex(), "").uppercase()
        
        // Take specific segments to make it look like SD-8F2A-9K1L
        val seg1 = if (cleanAndroidId.length >= 4) cleanAndroidId.substring(0, 4) else "ABCD"
        // Each segment is checked separately. A cleaned id of 4 to 7 characters keeps its real
        // first segment but gets EFGH as the second, and a shorter id also gets ABCD as the first.
        // Characters after the eighth are never used.
        val seg2 = if (cleanAndroidId.length >= 8) cleanAndroidId.substring(4, 8) else "EFGH"
        return "SD-$seg1-$seg2"
    }

    /**
     * Trigger standard share menu
     */
    @JavascriptInterface
    fun shareContent(text: String) {
        // Builds a plain-text ACTION_SEND intent and wraps it in a chooser with a fixed Thai
        // title, so the user always picks the target app and no default is used silently.
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val shareIntent = Intent.createChooser(sendIntent, "แชร์ราคาน้ำมัน SafeDrive")
        // NEW_TASK lets the chooser be started from a non-Activity context; startActivity from
        // such a context throws without this flag.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun setOilNotify15(enabled: Boolean) {
        // Stores one flag under oil_notify_15 in the private safedrive_prefs file. apply writes to
        // disk in the background, so the call returns before the write finishes and write errors
        // are not reported.
        val sharedPref = context.getSharedPreferences("safedrive_prefs", Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("oil_notify_15", enabled).apply()
    }

    /**
     * Fetches multi-station oil prices on a background thread and passes them to the WebView as JSON
     */
    @JavascriptInterface
    fun checkNetworkOilPrices() {
        // Runs on its own thread, so the page's call returns at once and the blocking requests (up
        // to 15 s connect plus 15 s read each) do not hold up the bridge. The steps run strictly
        // in order: Bangchak pairs and deltas first, then SOAP prices, then the multi-brand list.
        // Each later step reads the earlier results, and a failed source only leaves its values
        // empty or zero.
        Thread {
            // Price change from today to tomorrow per fuel, taken from Bangchak
            var delta95 = 0.0
            // Each delta stays 0.0 when Bangchak has no usable row for that fuel, so later steps
            // then show tomorrow equal to today.
            var deltaE20 = 0.0
            var delta91 = 0.0
            var deltaDiesel = 0.0
            var deltaE85 = 0.0
            var deltaPremiumDiesel = 0.0
            var deltaPremiumGasohol95 = 0.0

            // Bangchak lists both today's and tomorrow's prices: Pair(today, tomorrow) per fuel key
            val bcpPricesMap = mutableMapOf<String, Pair<Double, Double>>()
            // Any network, HTTP or JSON failure in this block is caught at its end. The deltas and
            // the map keep whatever was filled in before the failure.
            try {
                val url = oilApiUrl("https://oil-price.bangchak.co.th/ApiOilPrice2/th")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")

                // Only HTTP 200 is read. Any other code leaves every delta at zero and the map
                // empty, with no log line.
                if (conn.responseCode == 200) {
                    // readLine drops the line breaks, which does not change the meaning of the
                    // JSON text.
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream, "UTF-8"))
                    val sb = StringBuilder()
                    var line = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    reader.close()

                    val jsonStr = sb.toString()
                    var oilListStr: String? = null

                    // Parse wrapper and get inner OilList JSON string if available
                    try {
                        // First shape tried: an object whose value array's first element holds
                        // OilList as a JSON string, so the fuel list has to be parsed a second
                        // time. optString gives an empty string when OilList is missing.
                        val rootObj = JSONObject(jsonStr)
                        val dataArray = rootObj.optJSONArray("value")
                        if (dataArray != null && dataArray.length() > 0) {
                            val stationObj = dataArray.getJSONObject(0)
                            oilListStr = stationObj.optString("OilList", "")
                        }
                    } catch (e: Exception) {
                        // Not a JSON wrapper object, might be a raw array
                        try {
                            // Second shape: a top-level array whose first element carries OilList
                            // in the same way. If neither parse works, oilListStr stays null.
                            val rootArray = JSONArray(jsonStr)
                            if (rootArray.length() > 0) {
                                oilListStr = rootArray.getJSONObject(0).optString("OilList", "")
                            }
                        } catch (e2: Exception) {
                        }
                    }

                    // With no OilList text, the whole response is parsed as the fuel array itself.
                    // If the response is an object, this throws and the outer catch ends the step.
                    val arrayToParse = if (!oilListStr.isNullOrEmpty()) {
                        JSONArray(oilListStr)
                    } else {
                        // Fallback to parsing the raw response structure if it is an array
                        JSONArray(jsonStr)
                    }

                    if (arrayToParse.length() > 0) {
                        for (i in 0 until arrayToParse.length()) {
                            val obj = arrayToParse.getJSONObject(i)
                            // Each field falls back to a second key spelling and then to an empty
                            // name or a 0.0 price.
                            val name = obj.optString("OilName", obj.optString("name", ""))
                            val priceToday = obj.optDouble("PriceToday", obj.optDouble("today", 0.0))
                            val priceTmrw = obj.optDouble("PriceTomorrow", obj.optDouble("tomorrow", 0.0))

                            // Rows without a positive price for both today and tomorrow are
                            // skipped, so a fuel with only one price never sets a delta. Worked
                            // example: today 35.00 and tomorrow 35.50 give a diff of 0.50.
                            if (priceToday > 0 && priceTmrw > 0) {
                                val diff = priceTmrw - priceToday

                                // Standard grade mappings
                                val standardGasohol95 = name.contains("95 S EVO") || name == "แก๊สโซฮอล์ 95"
                                val standardGasohol91 = name.contains("91")
                                val standardE20 = name.contains("E20")
                                val standardE85 = name.contains("E85")
                                val standardDieselB7 = name.contains("ไฮดีเซล S") || name == "ดีเซล B7" || name == "ดีเซล"
                                val standardDieselB20 = name.contains("B20")

                                // Premium lines
                                val premiumGasohol95 = name.contains("พรีเมียม 98") || name.contains("พรีเมียม 97") || name.contains("ไฮ พรีเมียม 98")
                                val premiumDieselB7 = name.contains("พรีเมียม ดีเซล") || name.contains("ไฮ พรีเมียม ดีเซล")

                                // Save into mapping table based on named types
                                if (standardGasohol95) {
                                    delta95 = diff
                                    bcpPricesMap["gasohol_95"] = Pair(priceToday, priceTmrw)
                                } else if (standardE20) {
                                    deltaE20 = diff
                                    bcpPricesMap["gasohol_e20"] = Pair(priceToday, priceTmrw)
                                } else if (standardGasohol91) {
                                    delta91 = diff
                                    bcpPricesMap["gasohol_91"] = Pair(priceToday, priceTmrw)
                                } else if (standardE85) {
                                    deltaE85 = diff
                                    bcpPricesMap["gasohol_e85"] = Pair(priceToday, priceTmrw)
                                } else if (standardDieselB20) {
                                    bcpPricesMap["diesel_b20"] = Pair(priceToday, priceTmrw)
                                } else if (standardDieselB7) {
                                    deltaDiesel = diff
                                    bcpPricesMap["diesel"] = Pair(priceToday, priceTmrw)
                                } else if (premiumDieselB7) {
                                    deltaPremiumDiesel = diff
                                    bcpPricesMap["premium_diesel"] = Pair(priceToday, priceTmrw)
                                } else if (premiumGasohol95) {
                                    deltaPremiumGasohol95 = diff
                                    bcpPricesMap["premium_gasohol_95"] = Pair(priceToday, priceTmrw)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("SafeDrive", "Fetch Bangchak delta failed: ${e.message}")
            }
            // Gasoline 95 has no Bangchak row of its own here, so it takes the gasohol 95 change.
            val deltaGasoline95 = delta95

            // ============================================================================================
            // Step 1: Fetch PTT's official SOAP API prices
            // ============================================================================================
            val pttSoapPricesList = fetchPttSoapPrices()
            // Whether PTT's SOAP API prices are dated tomorrow
            var pttHasTomorrowPrices = false
            // SOAP prices by product, whatever their date; pttHasTomorrowPrices says which day
            // they are. A product listed twice keeps its last price.
            val pttSoapPriceMap = mutableMapOf<String, Double>()
            // The date of the first SOAP entry decides for the whole list whether its prices are
            // tomorrow's. The dates of later entries are not checked.
            if (pttSoapPricesList.isNotEmpty()) {
                val firstDateStr = pttSoapPricesList[0].dateStr
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val tomorrowCal = java.util.Calendar.getInstance()
                tomorrowCal.add(java.util.Calendar.DAY_OF_YEAR, 1)
                // Tomorrow is computed from the device clock and time zone in yyyy-MM-dd form, and
                // the SOAP date only has to start with it, so any time part is ignored. A date of
                // today or earlier leaves pttHasTomorrowPrices false.
                val tomorrowDateStr = sdf.format(tomorrowCal.time)
                if (firstDateStr.startsWith(tomorrowDateStr)) {
                    pttHasTomorrowPrices = true
                    android.util.Log.d("SafeDrive", "PTT SOAP API has tomorrow's prices for date: $tomorrowDateStr")
                } else {
                    android.util.Log.d("SafeDrive", "PTT SOAP API only has today's prices or older: $firstDateStr")
                }
                pttSoapPricesList.forEach { item ->
                    pttSoapPriceMap[item.productName] = item.price
                }
            }

            // ============================================================================================
            // Step 2: Fetch multi-station prices from the Thai Oil API (api.chnwt.dev)
            // ============================================================================================
            var multiBrandJsonStr: String? = null
            try {
                // Uses the same request settings as the Bangchak call. The body is read with the
                // platform default charset, which is UTF-8 on Android.
                val url = oilApiUrl("https://api.chnwt.dev/thai-oil-api/latest")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")

                // A non-200 reply leaves multiBrandJsonStr null. That skips Step 3 and, because
                // rootOutput then stays empty, leads to Step 4.
                if (conn.responseCode == 200) {
                    val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream))
                    val sb = java.lang.StringBuilder()
                    var line = reader.readLine()
                    while (line != null) {
                        sb.append(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    multiBrandJsonStr = sb.toString()
                }
            } catch (e: Exception) {
                android.util.Log.e("SafeDrive", "Fetch chnwt multi-brand failed: ${e.message}")
            }

            // ============================================================================================
            // Step 3: Map multi-station prices, applying Bangchak price changes and SOAP overrides
            // ============================================================================================
            val rootOutput = org.json.JSONObject()

            if (multiBrandJsonStr != null) {
                try {
                    val rootObj = org.json.JSONObject(multiBrandJsonStr)
                    // Expected shape: a status field, plus response.stations holding one object
                    // per brand key with fuel objects that carry a price string. Brands not in
                    // supportedBrands are ignored, and brands missing from the reply are left out
                    // of the output.
                    if (rootObj.optString("status") == "success") {
                        val stationsObj = rootObj.getJSONObject("response").getJSONObject("stations")
                        val supportedBrands = listOf("ptt", "bcp", "shell", "caltex", "pt", "susco")
                        
                        // A parse error partway through keeps the brands already put into
                        // rootOutput. Because rootOutput is then not empty, the Step 4 fallback
                        // does not run.
                        for (brandKey in supportedBrands) {
                            if (stationsObj.has(brandKey)) {
                                val brandObj = stationsObj.getJSONObject(brandKey)
                                val brandOilArray = org.json.JSONArray()
                                
                                // Fuel types: Triple(apiKey, displayName, price change)
                                val standardFuels = listOf(
                                    Triple("gasohol_95", "แก๊สโซฮอล์ 95", delta95),
                                    Triple("gasohol_e20", "แก๊สโซฮอล์ E20", deltaE20),
                                    Triple("gasohol_91", "แก๊สโซฮอล์ 91", delta91),
                                    Triple("diesel", "ดีเซล B7", deltaDiesel),
                                    Triple("gasoline_95", "เบนซิน 95", deltaGasoline95),
                                    Triple("gasohol_e85", "แก๊สโซฮอล์ E85", deltaE85),
                                    Triple("premium_diesel", "ดีเซล พรีเมียม", deltaPremiumDiesel),
                                    Triple("premium_gasohol_95", "แก๊สโซฮอล์ 95 พรีเมียม", deltaPremiumGasohol95)
                                )
                                
                                // Worked example: a brand whose gasohol_95 price is 32.45, with
                                // delta95 at 0.30, gets today 32.45 and tomorrow 32.75.
                                for (std in standardFuels) {
                                    val fuelKey = std.first
                                    val displayName = std.second
                                    val delta = std.third
                                    
                                    // Skip E85 for PTT
                                    if (brandKey == "ptt" && fuelKey == "gasohol_e85") continue
                                    
                                    // Map specific premium keys present in the response
                                    var fuelObj: org.json.JSONObject? = null
                                    // The fuel object is looked up by its own key first, then by
                                    // the alternate keys the reply may use for diesel or premium
                                    // 95. The first key present wins.
                                    if (brandObj.has(fuelKey)) {
                                        fuelObj = brandObj.getJSONObject(fuelKey)
                                    } else if (fuelKey == "diesel" && brandObj.has("disel")) {
                                        fuelObj = brandObj.getJSONObject("disel")
                                    } else if (fuelKey == "diesel" && brandObj.has("fuelsafe_diesel")) {
                                        fuelObj = brandObj.getJSONObject("fuelsafe_diesel")
                                    } else if (fuelKey == "premium_gasohol_95") {
                                        if (brandObj.has("superpower_gasohol_95")) {
                                            fuelObj = brandObj.getJSONObject("superpower_gasohol_95")
                                        } else if (brandObj.has("vpower_gasohol_95")) {
                                            fuelObj = brandObj.getJSONObject("vpower_gasohol_95")
                                        }
                                    }
                                    
                                    var todayPriceVal = 0.0
                                    if (fuelObj != null) {
                                        // A missing object, or a price string that is not a
                                        // number, counts as 0.0 and sends the fuel down the
                                        // fallback branch below.
                                        val todayPriceStr = fuelObj.optString("price", "0.0")
                                        todayPriceVal = todayPriceStr.toDoubleOrNull() ?: 0.0
                                    }
                                    
                                    // English product names as the SOAP service returns them. They
                                    // must match its PRODUCT text exactly to be found in
                                    // pttSoapPriceMap.
                                    val pttProductName = when (fuelKey) {
                                        "diesel" -> "Diesel"
                                        "gasohol_91" -> "Gasohol 91"
                                        "gasohol_95" -> "Gasohol 95"
                                        "premium_diesel" -> "Premium Diesel"
                                        "premium_gasohol_95" -> "Super Power GSH95"
                                        "gasoline_95" -> "Gasoline 95"
                                        "gasohol_e20" -> "Gasohol E20"
                                        "gasohol_e85" -> "Gasohol E85"
                                        else -> null
                                    }
                                    
                                    var dynamicTomorrow = 0.0
                                    if (todayPriceVal <= 0) {
                                        // API returned 0 or misses this fuel
                                        if (brandKey == "ptt" && pttProductName != null && pttSoapPriceMap.containsKey(pttProductName)) {
                                            // PTT fallback: Compute from official PTT SOAP API
                                            val officialPrice = pttSoapPriceMap[pttProductName] ?: 0.0
                                            if (officialPrice > 0.0) {
                                                // Worked example with a delta of 0.50: a
                                                // tomorrow-dated official 33.00 gives today 32.50
                                                // and tomorrow 33.00, while a today-dated 33.00
                                                // gives today 33.00 and tomorrow 33.50. An official
                                                // price of 0.0 leaves both at zero, so the fuel is
                                                // dropped below.
                                                if (pttHasTomorrowPrices) {
                                                    dynamicTomorrow = officialPrice
                                                    todayPriceVal = officialPrice - delta
                                                } else {
                                                    todayPriceVal = officialPrice
                                                    dynamicTomorrow = officialPrice + delta
                                                }
                                            }
                                        } else {
                                            // Use Bangchak's own today and tomorrow prices
                                            todayPriceVal = bcpPricesMap[fuelKey]?.first ?: 0.0
                                            // This branch covers every brand other than PTT, and
                                            // PTT fuels without a SOAP price, using Bangchak's
                                            // pair for the same key. gasoline_95 has no Bangchak
                                            // pair, so it stays at 0.0 and is dropped.
                                            dynamicTomorrow = bcpPricesMap[fuelKey]?.second ?: 0.0
                                        }
                                    } else {
                                        // When the station has its own price, tomorrow is that
                                        // price plus the Bangchak change for the fuel.
                                        dynamicTomorrow = todayPriceVal + delta
                                        // PTT: prefer the official SOAP price when it is already tomorrow's
                                        if (brandKey == "ptt" && pttHasTomorrowPrices && pttProductName != null && pttSoapPriceMap.containsKey(pttProductName)) {
                                            val officialPrice = pttSoapPriceMap[pttProductName] ?: 0.0
                                            if (officialPrice > 0.0) {
                                                // Only tomorrow is replaced, and today keeps the
                                                // station's own figure, so the change shown for PTT
                                                // can differ from delta.
                                                dynamicTomorrow = officialPrice
                                            }
                                        }
                                    }
                                    
                                    // Fuels still without a positive today price are left out, so
                                    // a brand's array can be empty. An empty array still makes
                                    // rootOutput non-empty.
                                    if (todayPriceVal > 0) {
                                        val jsonFuel = org.json.JSONObject().apply {
                                            put("name", displayName)
                                            put("today", todayPriceVal)
                                            put("tomorrow", dynamicTomorrow)
                                        }
                                        brandOilArray.put(jsonFuel)
                                    }
                                }
                                
                                rootOutput.put(brandKey, brandOilArray)
                            }
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("SafeDrive", "Parse multi-brand JSON failed: ${e.message}")
                }
            }

            // ============================================================================================
            // Step 4: Fallback if everything fails
            // ============================================================================================
            if (rootOutput.length() == 0) {
                // Runs only when nothing was put into rootOutput. That happens when the
                // multi-brand fetch failed, its status was not success, parsing failed before the
                // first brand, or no supported brand was present. Every listed station is then
                // filled from Bangchak pairs, built-in prices and, for PTT, the SOAP prices.
                val stationsList = listOf("ptt", "bcp", "shell", "caltex", "pt", "susco")
                for (stn in stationsList) {
                    val brandOilArray = org.json.JSONArray()
                    
                    // Triple(apiKey, displayName, default today price)
                    val fallbackItems = listOf(
                        Triple("gasohol_95", "แก๊สโซฮอล์ 95", 42.30),
                        Triple("gasohol_e20", "แก๊สโซฮอล์ E20", 37.30),
                        Triple("gasohol_91", "แก๊สโซฮอล์ 91", 41.93),
                        Triple("diesel", "ดีเซล B7", 39.80),
                        Triple("gasoline_95", "เบนซิน 95", 51.89),
                        Triple("gasohol_e85", "แก๊สโซฮอล์ E85", 33.24),
                        Triple("premium_diesel", "ดีเซล พรีเมียม", 55.25),
                        Triple("premium_gasohol_95", "แก๊สโซฮอล์ 95 พรีเมียม", 53.44)
                    )
                    
                    for (fallback in fallbackItems) {
                        val key = fallback.first
                        val disp = fallback.second
                        val baseToday = fallback.third
                        
                        // Skip fuels not offered by the station
                        if (stn == "caltex" && (key == "gasohol_e85" || key == "premium_gasohol_95")) continue
                        // pt and susco keep only gasohol 95, E20, 91, diesel and gasoline 95.
                        // shell keeps the first four of those plus premium gasohol 95. bcp drops
                        // gasoline 95 and ptt drops E85.
                        if (stn == "pt" && (key != "gasohol_95" && key != "gasohol_e20" && key != "gasohol_91" && key != "diesel" && key != "gasoline_95")) continue
                        if (stn == "bcp" && key == "gasoline_95") continue
                        if (stn == "ptt" && key == "gasohol_e85") continue
                        if (stn == "susco" && (key != "gasohol_95" && key != "gasohol_e20" && key != "gasohol_91" && key != "diesel" && key != "gasoline_95")) continue
                        if (stn == "shell" && (key != "gasohol_95" && key != "gasohol_e20" && key != "gasohol_91" && key != "diesel" && key != "premium_gasohol_95")) continue
                        
                        // Pairs each fuel with the same delta that the standardFuels table uses in
                        // Step 3.
                        val delta = when (key) {
                            "diesel" -> deltaDiesel
                            "gasohol_91" -> delta91
                            "gasohol_95" -> delta95
                            "premium_diesel" -> deltaPremiumDiesel
                            "premium_gasohol_95" -> deltaPremiumGasohol95
                            "gasoline_95" -> deltaGasoline95
                            "gasohol_e20" -> deltaE20
                            "gasohol_e85" -> deltaE85
                            else -> 0.0
                        }
                        
                        // Bangchak's own pair, when present, replaces both built-in figures;
                        // otherwise tomorrow is the built-in price plus the delta. Worked example:
                        // gasoline_95 has no Bangchak pair, so with delta95 at 0.30 it gets today
                        // 51.89 and tomorrow 52.19.
                        val customToday = if (bcpPricesMap.containsKey(key)) {
                            bcpPricesMap[key]?.first ?: baseToday
                        } else {
                            baseToday
                        }
                        val customTomorrow = if (bcpPricesMap.containsKey(key)) {
                            bcpPricesMap[key]?.second ?: (customToday + delta)
                        } else {
                            customToday + delta
                        }
                        
                        // For PTT fallback: Compute from official PTT SOAP API if key exists
                        var finalToday = customToday
                        var finalTomorrow = customTomorrow
                        // PTT entries are then overridden by the SOAP price under the same rules
                        // as in Step 3, so PTT can differ from the other stations even here.
                        if (stn == "ptt") {
                            val pttProductName = when (key) {
                                "diesel" -> "Diesel"
                                "gasohol_91" -> "Gasohol 91"
                                "gasohol_95" -> "Gasohol 95"
                                "premium_diesel" -> "Premium Diesel"
                                "premium_gasohol_95" -> "Super Power GSH95"
                                "gasoline_95" -> "Gasoline 95"
                                "gasohol_e20" -> "Gasohol E20"
                                "gasohol_e85" -> "Gasohol E85"
                                else -> null
                            }
                            if (pttProductName != null && pttSoapPriceMap.containsKey(pttProductName)) {
                                val officialPrice = pttSoapPriceMap[pttProductName] ?: 0.0
                                if (officialPrice > 0.0) {
                                    if (pttHasTomorrowPrices) {
                                        finalTomorrow = officialPrice
                                        finalToday = officialPrice - delta
                                    } else {
                                        finalToday = officialPrice
                                        finalTomorrow = officialPrice + delta
                                    }
                                }
                            }
                        }
                        
                        // Every fuel that passed the station filter is emitted, with no check on
                        // its price.
                        val fObj = org.json.JSONObject().apply {
                            put("name", disp)
                            put("today", finalToday)
                            put("tomorrow", finalTomorrow)
                        }
                        brandOilArray.put(fObj)
                    }
                    rootOutput.put(stn, brandOilArray)
                }
            }

            // Output shape: one key per station, each holding an array of objects with name, today
            // and tomorrow. The text sits inside single quotes in the script, so the page function
            // receives it as a string to parse.
            val jsonStr = rootOutput.toString()
            webView.post {
                webView.evaluateJavascript("window.updateOilPricesFromNative('$jsonStr')", null)
            }
        }.start()
    }

    // Helper class for SOAP data
    private class PttSoapPrice(val productName: String, val price: Double, val dateStr: String)

    // Fetch prices from PTT public SOAP API without extra dependencies
    private fun fetchPttSoapPrices(): List<PttSoapPrice> {
        /**
         * Called synchronously from the price thread. It waits at most about 5 s to connect and 5
         * s per read, and returns an empty list on any failure or non-200 reply, in which case the
         * PTT overrides are not used.
         */
        val resultList = mutableListOf<PttSoapPrice>()
        try {
            // PTT SOAP API call
            val url = oilApiUrl("https://orapiweb.pttor.com/oilservice/OilPrice.asmx")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000 // 5 seconds max
            conn.readTimeout = 5000 // 5 seconds max
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The SOAPAction header names the CurrentOilPrice operation, matching the body.
            // doOutput enables writing the request body.
            conn.setRequestProperty("SOAPAction", "http://www.pttor.com/CurrentOilPrice")
            conn.doOutput = true


            // Asks for English output, so product names arrive in the English forms that the PTT
            // name tables compare against.
            val body = """<?xml version="1.0" encoding="utf-8"?>
<soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
  <soap:Body>
    <CurrentOilPrice xmlns="http://www.pttor.com">
      <Language>en</Language>
    </CurrentOilPrice>
  </soap:Body>
</soap:Envelope>"""

            // The body is sent as UTF-8, Kotlin's toByteArray default, and the stream is closed
            // before responseCode is read.
            val os = conn.outputStream
            os.write(body.toByteArray())
            os.flush()
            os.close()

            if (conn.responseCode == 200) {
                val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream))
                val sb = java.lang.StringBuilder()
                var line = reader.readLine()
                while (line != null) {
                    sb.append(line)
                    line = reader.readLine()
                }
                reader.close()

                // Escaped angle brackets are turned back into tags so that XML carried as text
                // inside the reply can be matched. Other entities, such as &amp;, are left as they
                // are.
                val xml = sb.toString()
                // Replace HTML escapes
                val xmlCorrected = xml.replace("&lt;", "<").replace("&gt;", ">")

                // Extract each PRODUCT/PRICE/DATE from every <FUEL> entry
                val fuelRegex = "<FUEL>(.*?)</FUEL>".toRegex(setOf(RegexOption.DOT_MATCHES_ALL))
                // The inner patterns are lazy and take the first match inside each FUEL block.
                val priceDateRegex = "<PRICE_DATE>(.*?)</PRICE_DATE>".toRegex()
                val productRegex = "<PRODUCT>(.*?)</PRODUCT>".toRegex()
                val priceRegex = "<PRICE>(.*?)</PRICE>".toRegex()

                // An entry missing a tag is still added, with an empty name or date or a 0.0
                // price. Callers use only prices above 0.0 and look products up by exact name.
                val matches = fuelRegex.findAll(xmlCorrected)
                for (fuelMatch in matches) {
                    val fuelContainerXml = fuelMatch.value
                    val dateMatch = priceDateRegex.find(fuelContainerXml)
                    val productMatch = productRegex.find(fuelContainerXml)
                    val priceMatch = priceRegex.find(fuelContainerXml)

                    val dateStr: String = dateMatch?.groupValues?.get(1) ?: ""
                    val prodName: String = productMatch?.groupValues?.get(1) ?: ""
                    val priceVal: Double = priceMatch?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0

                    resultList.add(PttSoapPrice(prodName, priceVal, dateStr))
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("SafeDrive", "fetchPttSoapPrices failed: ${e.message}")
        }
        return resultList
    }

    /**
     * Stops any speech, frees the speech engine and unregisters the GPS listener. It runs directly
     * on the caller's thread rather than being posted, and it leaves ttsInitialized and
     * isListening unchanged.
     */
    fun onDestroy() {
        tts?.stop()
        tts?.shutdown()
        if (isListening) {
            locationManager.removeUpdates(this)
        }
    }
}
