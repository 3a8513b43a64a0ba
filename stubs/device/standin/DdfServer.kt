// Stand-in (not the product): the DDF server and its sign-in service, on this machine's loopback.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/**
 * Answers the token request (any POST) with a token response and `GET /api/ddf?qipcode=N` carrying
 * that token with stubs/data/ddf/N.xml in the DDF file format (404 without such a file, 401 without
 * the token). [start] points the app's DDFDownload at it (system properties ddf.tokenUrl, ddf.url).
 */
object DdfServer {
    const val TOKEN = "stand-in-token"
    /** Each request's method and path with query, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private var server: HttpServer? = null

    fun start() {
        stop()
        requests.clear()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI}")
            val qip = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("qipcode=") }?.substringAfter('=')
            val file = File("stubs/data/ddf/$qip.xml")
            val (code, body) = when {
                // Any POST, whatever its path, body or credentials, gets this token, with
                // expires_on and not_before fixed at "0". A real OAuth2 token endpoint checks the
                // client credentials and rejects wrong ones.
                exchange.requestMethod == "POST" -> 200 to """{"token_type":"Bearer","expires_in":"3599","ext_expires_in":"3599","expires_on":"0","not_before":"0","resource":"stand-in","access_token":"$TOKEN"}"""
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $TOKEN" -> 401 to ""
                exchange.requestURI.path != "/api/ddf" || !file.isFile -> 404 to ""
                else -> 200 to encode(file.readText())
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        val base = "http://127.0.0.1:${http.address.port}"
        System.setProperty("ddf.tokenUrl", "$base/TENANT_ID/oauth2/Token")
        System.setProperty("ddf.url", "$base/api/ddf")
    }

    /** Stops it; the app's DDF settings then point at a loopback port where nothing listens (never the internet). */
    fun stop() {
        server?.stop(0)
        server = null
        System.setProperty("ddf.tokenUrl", "http://127.0.0.1:9/TENANT_ID/oauth2/Token")
        System.setProperty("ddf.url", "http://127.0.0.1:9/api/ddf")
    }

    /** The DDF file format DDFDecryptor reads: a version line, then Base64 of the XML with the count n of I, a, n inserted at offset n. */
    fun encode(xml: String): String {
        val base64 = Base64.getEncoder().encodeToString(xml.toByteArray())
        val n = base64.count { it == 'I' || it == 'a' || it == 'n' }
        return "6\n" + (base64.substring(0, n) + n + base64.substring(n)).chunked(76).joinToString("\n") + "\n"
    }
}
