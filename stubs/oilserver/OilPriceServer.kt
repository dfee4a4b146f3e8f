// Stand-in for the three oil-price web services the app calls, which can't be reached here:
// Bangchak's JSON list, PTT's SOAP CurrentOilPrice and the Thai Oil multi-brand API. One JDK
// HttpServer answers their paths in the shapes the app parses, every body computed from a prices
// file that is read again on each request (see prices.properties beside this file).
// Run: OilPriceServer PORT PRICES_FILE, then point the app at it with -Dsafedrive.api=http://127.0.0.1:PORT
package oilserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Properties

/** A `fuel.KEY = Bangchak name|PTT product|today|tomorrow` line of the prices file. */
private class Fuel(val bangchakName: String, val pttProduct: String, val today: String, val tomorrow: String)

private fun fuels(prices: Properties): List<Fuel> =
    prices.stringPropertyNames().filter { it.startsWith("fuel.") }.sorted().map {
        val (bangchakName, pttProduct, today, tomorrow) = prices.getProperty(it).split('|').map(String::trim)
        Fuel(bangchakName, pttProduct, today, tomorrow)
    }

private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

private fun bangchakBody(prices: Properties): String {
    val oilList = fuels(prices).filter { it.bangchakName.isNotEmpty() }.joinToString(",", "[", "]") {
        "{\"OilName\":${quote(it.bangchakName)},\"PriceToday\":${it.today},\"PriceTomorrow\":${it.tomorrow}}"
    }
    return "{\"value\":[{\"OilList\":${quote(oilList)}}]}"
}

/** PTT lists one day's prices: today's, or tomorrow's once `ptt.date = tomorrow`. */
private fun pttBody(prices: Properties): String {
    val forTomorrow = prices.getProperty("ptt.date", "today") == "tomorrow"
    val date = LocalDate.now().plusDays(if (forTomorrow) 1 else 0)
    val list = fuels(prices).filter { it.pttProduct.isNotEmpty() }.joinToString("") {
        "<FUEL><PRICE_DATE>${date}T00:00:00+07:00</PRICE_DATE><PRODUCT>${it.pttProduct}</PRODUCT>" +
            "<PRICE>${if (forTomorrow) it.tomorrow else it.today}</PRICE></FUEL>"
    }
    val escaped = "<PTTOR_DS>$list</PTTOR_DS>".replace("<", "&lt;").replace(">", "&gt;")
    return """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">""" +
        """<soap:Body><CurrentOilPriceResponse xmlns="http://www.pttor.com"><CurrentOilPriceResult>$escaped""" +
        "</CurrentOilPriceResult></CurrentOilPriceResponse></soap:Body></soap:Envelope>"
}

/** Each `brand.BRAND.FUEL_KEY = price` line becomes that station's price for the fuel. */
private fun multiBrandBody(prices: Properties): String {
    val stations = prices.stringPropertyNames().filter { it.startsWith("brand.") }.sorted()
        .groupBy({ it.split('.')[1] }, { it.split('.')[2] to prices.getProperty(it).trim() })
    val body = stations.entries.joinToString(",", "{", "}") { (brand, fuelPrices) ->
        quote(brand) + ":" + fuelPrices.joinToString(",", "{", "}") { (key, price) -> "${quote(key)}:{\"price\":${quote(price)}}" }
    }
    return "{\"status\":\"success\",\"response\":{\"date\":\"${LocalDate.now()}\",\"stations\":$body}}"
}

/** Starts the server on 127.0.0.1; a service named in the file's `down` list answers 503. */
fun startOilPriceServer(port: Int, pricesFile: File): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    fun serve(path: String, service: String, contentType: String, body: (Properties) -> String) =
        server.createContext(path) { exchange ->
            val prices = Properties().apply { pricesFile.reader(Charsets.UTF_8).use { load(it) } }
            if (service in prices.getProperty("down", "").split(',').map(String::trim)) {
                exchange.sendResponseHeaders(503, -1)
            } else {
                val bytes = body(prices).toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "$contentType; charset=utf-8")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
    serve("/ApiOilPrice2/th", "bangchak", "application/json", ::bangchakBody)
    serve("/oilservice/OilPrice.asmx", "ptt", "text/xml", ::pttBody)
    serve("/thai-oil-api/latest", "multibrand", "application/json", ::multiBrandBody)
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startOilPriceServer(args[0].toInt(), File(args[1]))
    println("Oil-price stub server on http://127.0.0.1:${server.address.port}")
}
