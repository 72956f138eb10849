/*
 * Stand-in for the agency's PHP server, which can't be had here (see README, "stubs/").
 * Written from the app's own calls: the form fields each getParams sends and the JSON fields each
 * listener reads. It answers on 127.0.0.1 as the HTTP proxy that surefire's http(s).proxyHost/Port
 * name, so the host names in the app's URLs reach it unchanged; https arrives as CONNECT and is
 * answered with the keytool-made certificate (system property stub.tls.keystore).
 * Companies, products, routes and customers come from agency-data.json; posted bills and
 * receipts are kept per devicecode while it runs. Device activation, the app's licence check,
 * always refuses.
 */
package com.example.order02.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class AgencyServer(port: Int = Integer.getInteger("http.proxyPort", 18089)) : AutoCloseable {

    class Line(val id: String, val qty: Double, val uom: String, val free: String, val discper: String, val purrate: Double)
    class Bill(val customer: String, val partyid: String, val billno: String, val lines: List<Line>)
    class Receipt(val name: String, val id: String, val amount: String, val type: String)

    private val data = JSONObject(javaClass.getResource("/agency-data.json")!!.readText())
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val tls: SSLContext by lazy { tlsContext() }

    /** Every request handled, as its path and form fields, in the order they came. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    /** Uploaded bills by devicecode and bill number; a bill sent again replaces itself. */
    val bills = LinkedHashMap<Pair<String, String>, Bill>()
    /** Uploaded receipts by devicecode; each upload replaces the device's list. */
    val receipts = HashMap<String, List<Receipt>>()

    init {
        thread(isDaemon = true, name = "agency-server") {
            while (!socket.isClosed) {
                val s = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) } }
            }
        }
    }

    override fun close() = socket.close()

    private fun serve(s: Socket) = s.use {
        var input = s.getInputStream()
        var output = s.getOutputStream()
        var head = readHead(input)
        var inner: SSLSocket? = null
        if (head.first().startsWith("CONNECT ")) {
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); output.flush()
            val host = head.first().split(' ')[1].substringBefore(':')
            inner = (tls.socketFactory.createSocket(s, host, 443, false) as SSLSocket).apply { useClientMode = false }
            input = inner.inputStream; output = inner.outputStream
            head = readHead(input)
        }
        val length = head.firstOrNull { it.lowercase().startsWith("content-length:") }?.substringAfter(':')?.trim()?.toInt() ?: 0
        val path = URI(head.first().split(' ')[1]).path
        val params = String(input.readNBytes(length)).split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = synchronized(this) { answer(path, params) }
        requests += path to params
        val bytes = (body ?: "Not Found").toByteArray()
        output.write(("HTTP/1.1 ${if (body == null) "404 Not Found" else "200 OK"}\r\nContent-Type: application/json; charset=UTF-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray())
        output.write(bytes); output.flush()
        inner?.close()
    }

    private fun answer(path: String, p: Map<String, String>): String? = when (path) {
        "/php/agency/company.php" -> data.getJSONArray("companies").toString()
        "/php/agency/product2.php" -> data.getJSONArray("products").toString()
        "/php/agency/customer3.php" -> data.getJSONArray("customers").toString()
        "/php/agency/route.php" -> data.getJSONArray("routes").toString()
        "/php/agency/product.php" -> JSONArray(products().map { JSONObject().put("nid", it.getString("nid")).put("nstock", it.getString("nstock")) }).toString()
        "/php/agency/UploadOrder7.php" -> {
            val ids = array(p["ID"]); val qty = array(p["Qty"]); val uom = array(p["uom"])
            val free = array(p["free"]); val disc = array(p["discper"]); val rate = array(p["purrate"])
            val lines = ids.indices.map { Line(ids[it], qty[it].toDouble(), uom[it], free[it], disc[it], rate[it].toDouble()) }
            val key = p["devicecode"].orEmpty() to p["billno"].orEmpty()
            bills[key] = Bill(p["NameSelect"].orEmpty(), p["partyid"].orEmpty(), key.second, lines)
            reply("1", "Order ${key.second} saved")
        }
        "/php/agency/agysales3.php" -> JSONArray(bills.filterKeys { it.first == p["devicecode"] }.values.map {
            JSONObject().put("cname", it.customer).put("npartyid", it.partyid).put("cbillno", it.billno)
                .put("ctype", "ONLINE").put("namount", Math.round(amount(it)).toString())
        }).toString()
        "/php/agency/UploadReceipt1.php" -> {
            val names = array(p["Name"]); val ids = array(p["ID"]); val amounts = array(p["Amount"]); val types = array(p["Type"])
            receipts[p["devicecode"].orEmpty()] = names.indices.map { Receipt(names[it], ids[it], amounts[it], types[it]) }
            reply("1", "Receipts saved")
        }
        "/PHP/loginphp/Validatedevices2.php" -> JSONObject(reply("0", "Device is not registered"))
            .put("cname", "").put("cserialno", "").put("cstatus", "").put("cserver", "").put("cdbname", "").put("cusername", "").toString()
        else -> null
    }

    /** Rate x quantity of each line, divided by the product's pieces per case unless sold in cases. */
    private fun amount(bill: Bill) = bill.lines.sumOf { line ->
        val perUnit = products().firstOrNull { it.getString("nid") == line.id }?.getString("nperunit")?.toDouble() ?: 1.0
        line.purrate * line.qty / (if (line.uom == "Cs") 1.0 else perUnit)
    }

    private fun products() = data.getJSONArray("products").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun array(json: String?) = JSONArray(json ?: "[]").let { a -> (0 until a.length()).map { a.optString(it) } }

    private fun reply(success: String, message: String) = JSONObject().put("success", success).put("message", message).toString()

    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) break
            if (c == '\n'.code) {
                val line = sb.toString().trimEnd('\r'); sb.setLength(0)
                if (line.isEmpty()) break
                lines += line
            } else sb.append(c.toChar())
        }
        return lines
    }

    private fun tlsContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("stub.tls.keystore")).inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
