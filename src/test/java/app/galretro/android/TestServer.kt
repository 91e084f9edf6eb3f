package app.galretro.android

import app.galretro.core.CoreEvent
import app.galretro.core.EventListener
import app.galretro.core.GcClient
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One server stand-in (stubs/GcServer.java) for the whole test JVM, on a free loopback port. */
object TestServer {
    val address: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        var dir: File? = File(System.getProperty("user.dir")).absoluteFile
        while (dir != null && !File(dir, "stubs/GcServer.java").exists()) dir = dir.parentFile
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/GcServer.java", port.toString())
            .directory(dir).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try { Socket("localhost", port).close(); break } catch (e: Exception) {
                check(System.currentTimeMillis() < deadline) { "server did not start" }
                Thread.sleep(100)
            }
        }
        "localhost:$port"
    }

    private var counter = 0
    /** A user name no other test uses. */
    @Synchronized fun uniqueName(prefix: String) = "$prefix${System.nanoTime() % 100000}${counter++}"
}

/** A second user that talks to the server through its own GcClient, as another device would. */
class TestPeer : AutoCloseable {
    val events = LinkedBlockingQueue<CoreEvent>()
    val client = GcClient(object : EventListener {
        override fun onEvent(event: CoreEvent) { events.add(event) }
    })

    /** Waits for the first event of type T that matches, dropping the ones before it. */
    inline fun <reified T : CoreEvent> await(seconds: Long = 10, match: (T) -> Boolean = { true }): T {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val e = events.poll(maxOf(left, 0), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no ${T::class.simpleName} within $seconds s")
            if (e is T && match(e)) return e
        }
    }

    /** Registers a fresh account and waits until its session is ready; returns its LoggedIn. */
    fun register(name: String, password: String = "pw"): CoreEvent.LoggedIn {
        client.register(TestServer.address, name, password, null)
        val loggedIn = await<CoreEvent.LoggedIn>()
        await<CoreEvent.SessionReady>()
        return loggedIn
    }

    override fun close() {
        client.disconnect()
        client.destroy()
    }
}
