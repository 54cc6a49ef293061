// Stand-in for the auth API (https://billing-api.example/) that WebViewAuthAPI calls: the real
// billing and sign-in service can't be had here. A plain HTTP server on this machine (127.0.0.1)
// that keeps users and password-reset tokens in memory and does the real checks, for exactly the
// calls that WebViewAuthAPI makes. Every answer is the JSON that WebViewResult reads: message and
// data. The reset mail it stands in for is written to `mail` (the server's output).
// The app is pointed at it with the system property auth.api.url=<url>.
package stubs.authapi

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

class AuthApiServer(port: Int = 0, private val mail: PrintStream = System.out) {

    private class User(val email: String, val name: String, var password: String)

    private val users = mutableListOf<User>()
    private val resetTokens = mutableMapOf<String, String>() // token -> email
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, message, data) = when (route) {
            "POST /auth/app_register" -> register(form(body))
            "POST /auth/app_login" -> login(form(body))
            "POST /auth/app_google_login" -> googleLogin(form(body))
            "POST /auth/app_forgot_password" -> forgotPassword(form(body))
            "GET /api/auth/password/reset" -> checkResetToken(form(exchange.requestURI.rawQuery ?: ""))
            "POST /api/auth/password/reset" -> resetPassword(gson.fromJson(body, ResetRequest::class.java))
            else -> Answer(404, "Not found")
        }
        val json = gson.toJson(mapOf("message" to message, "data" to data)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, json.size.toLong())
        exchange.responseBody.use { it.write(json) }
    }

    private data class Answer(val status: Int, val message: String, val data: Any? = null)

    private class ResetRequest(
        val email: String?,
        val password: String?,
        val password_confirmation: String?,
        val token: String?,
    )

    private fun userData(user: User) =
        mapOf("email" to user.email, "name" to user.name, "password" to user.password, "avatar" to null)

    private fun find(email: String?) = users.find { it.email.equals(email, ignoreCase = true) }

    private fun register(form: Map<String, String>): Answer {
        val username = form["username"].orEmpty()
        val email = form["email"].orEmpty()
        val password = form["password"].orEmpty()
        return when {
            username.isBlank() || email.isBlank() || password.isBlank() ->
                Answer(200, "Username, email and password are required")
            password != form["confirm_password"] -> Answer(200, "The passwords do not match")
            find(email) != null -> Answer(200, "This email is already registered")
            users.any { it.name.equals(username, ignoreCase = true) } ->
                Answer(200, "This username is already taken")
            else -> Answer(200, "success", userData(User(email, username, password).also { users += it }))
        }
    }

    private fun login(form: Map<String, String>): Answer {
        val user = find(form["email"]) ?: return Answer(200, "No account is registered with this email")
        return if (user.password == form["password"]) Answer(200, "success", userData(user))
        else Answer(200, "Incorrect password")
    }

    /** Finds the Google account's user by email, or makes one with a password of its own. */
    private fun googleLogin(form: Map<String, String>): Answer {
        val email = form["email"].orEmpty()
        val name = form["display_name"].orEmpty()
        if (email.isBlank() || name.isBlank() || form["id"].isNullOrBlank()) {
            return Answer(200, "The Google account's email, name and id are required")
        }
        val user = find(email) ?: User(email, name, UUID.randomUUID().toString()).also { users += it }
        return Answer(200, "success", userData(user))
    }

    private fun forgotPassword(form: Map<String, String>): Answer {
        val user = find(form["email"]) ?: return Answer(200, "No account is registered with this email")
        val token = UUID.randomUUID().toString().replace("-", "")
        resetTokens[token] = user.email
        mail.println(
            "Password reset link for ${user.email}: https://portal.example/password/reset?token=$token&email=" +
                URLEncoder.encode(user.email, "UTF-8")
        )
        return Answer(200, "success")
    }

    private fun liveToken(token: String?, email: String?) =
        token != null && resetTokens[token]?.equals(email, ignoreCase = true) == true

    private fun checkResetToken(query: Map<String, String>): Answer =
        if (liveToken(query["token"], query["email"])) Answer(200, "The reset token is valid")
        else Answer(400, "This password reset token is invalid or has expired")

    private fun resetPassword(request: ResetRequest): Answer {
        val user = find(request.email)
        return when {
            user == null || !liveToken(request.token, request.email) ->
                Answer(400, "This password reset token is invalid or has expired")
            request.password.isNullOrEmpty() || request.password != request.password_confirmation ->
                Answer(422, "The passwords do not match")
            else -> {
                user.password = request.password
                resetTokens.remove(request.token)
                Answer(200, "success")
            }
        }
    }

    private fun form(encoded: String): Map<String, String> =
        encoded.split("&").filter { it.isNotEmpty() }.associate { pair ->
            val (key, value) = (pair.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
