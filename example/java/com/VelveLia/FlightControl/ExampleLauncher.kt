/*
 * Runs the example activity inside a JVM test. It picks a free local port and serves a local
 * directory there with a Python HTTP server. It then points both the Dorlebex server property and
 * the activity's settings extra at that port. Finally it pumps the main looper until
 * ExampleActivity.done turns true or 60 seconds pass, and stops the server afterwards.
 */
package com.VelveLia.FlightControl

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Starts [ExampleActivity] under Robolectric, the Android host here, with the stand-in servers of
 * stubs/server (settings endpoint and Dorlebex configuration) served on this machine:
 * `mvn test -Dtest=ExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        // Binding port 0 lets the operating system choose a free port; the socket is closed right
        // away and only its number is kept.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1")
            .directory(File("stubs/server")).redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        try {
            // Retries every 100 ms until a connection succeeds, because the process can be running
            // before it listens.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
            System.setProperty("dorlebex.server", "http://127.0.0.1:$port/")
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
                .putExtra(ExampleActivity.SETTINGS_URL, "http://127.0.0.1:$port/settings")
            Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
            val deadline = System.currentTimeMillis() + 60_000
            // Under Robolectric, work posted to the main thread runs only when the looper is
            // idled, so SDK callbacks need this loop; the short sleep lets background threads
            // progress.
            while (!ExampleActivity.done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            ExampleActivity.print(if (ExampleActivity.done) "done" else "timed out")
        } finally {
            // Runs in finally so the Python process stops even when setup or the wait throws.
            server.destroy()
        }
    }
}
