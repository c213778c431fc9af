package io.selrator.caching

import io.selrator.managers.ApiClient
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.robolectric.shadows.ShadowLog

/**
 * Starts the stubs/ backend once per JVM, in its own process, on a copy of stubs/data that a test
 * may add files to; it stops when the JVM exits.
 */
object StubBackend {
    val dataDir: File = Files.createTempDirectory("stub-data").toFile().also { File("stubs/data").copyRecursively(it) }

    val port: Int by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/EdgeServer.java", "0", dataDir.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub backend did not start")
        line.removePrefix("listening on ").toInt()
    }

    /** A client for the stub, reached under the renderer CDN's host name. */
    fun client(host: String = "cdn.selrator.io") = ApiClient("https://$host:$port")
}

/** Polls until condition holds, for background work. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) {
            "timed out; log: " + ShadowLog.getLogsForTag("SelraTorCaching").joinToString("\n") { it.msg }
        }
        Thread.sleep(50)
    }
}

/** The lowercase hex SHA-256 that cacheRenderer expects. */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Whether the module logged a line containing text. */
fun logged(text: String) = ShadowLog.getLogsForTag("SelraTorCaching").any { it.msg.contains(text) }
