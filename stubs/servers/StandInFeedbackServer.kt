// Stand-in for the app's feedback server (AppConstants.feedbackUrl), which cannot be had here: an
// HTTP server on loopback that accepts the POSTed form, keeps each "msg" it gets and prints it.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object StandInFeedbackServer {
    const val PORT = 8089
    val messages = java.util.concurrent.CopyOnWriteArrayList<String>()

    private var started = false

    /** Starts the server at the first call; later calls do nothing. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0)
        server.createContext("/feedback") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split("&")
            form.filter { it.startsWith("msg=") }.forEach {
                val msg = URLDecoder.decode(it.removePrefix("msg="), "UTF-8")
                messages.add(msg)
                println("feedback received: $msg")
            }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }
}
