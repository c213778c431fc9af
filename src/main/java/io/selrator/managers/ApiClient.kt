/*
 * The SDK's HTTP client: JSON POSTs to the backend's edge functions under baseUrl, and capped
 * downloads. Every failure, a status outside 2xx included, is thrown to the caller.
 */
package io.selrator.managers

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ApiClient(private val baseUrl: String) {

    /**
     * POSTs body to <baseUrl>/functions/v1/<functionName> and returns the response body.
     */
    fun edgeFunctionPost(functionName: String, body: JSONObject): String {
        val conn = URL("$baseUrl/functions/v1/$functionName").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val bytes = readBody(conn, Long.MAX_VALUE)
            return String(bytes, Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * GETs url; throws once the body passes maxBytes, without reading the rest.
     */
    fun downloadBytes(url: String, maxBytes: Long): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            return readBody(conn, maxBytes)
        } finally {
            conn.disconnect()
        }
    }

    private fun readBody(conn: HttpURLConnection, maxBytes: Long): ByteArray {
        val status = conn.responseCode
        if (status !in 200..299) throw IOException("HTTP $status from ${conn.url}")
        val out = ByteArrayOutputStream()
        conn.inputStream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                if (out.size() + n > maxBytes) throw IOException("Body from ${conn.url} exceeds $maxBytes bytes")
                out.write(buffer, 0, n)
            }
        }
        return out.toByteArray()
    }
}
