// Stand-in for the portal's backend scripts signin.php, createaccount.php and updatetoken.php, which
// can't be had here: a small HTTPS server on 127.0.0.1:443 that keeps accounts and push ids in memory.
// Its key is the one the JVM trusts (javax.net.ssl.trustStore); the JVM's hosts file
// (jdk.net.hosts.file=stubs/hosts) points app-backend.example at it.
package backend

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object Backend {
    class Account(val id: Int, val fullname: String, val email: String, val password: String, val contact: String) {
        /** New accounts wait for the admin's approval before they can sign in. */
        var approved = false
        var pushId: String? = null
    }

    /** Accounts by email. */
    val accounts = mutableMapOf<String, Account>()
    /** The access log: method and address of each request, as a web server records them. */
    val log = mutableListOf<String>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/webapp/mobileapp/AppScripts/") { exchange ->
                log.add("${exchange.requestMethod} ${exchange.requestURI}")
                // Fields come from the query string or a form body, as PHP's $_REQUEST reads them.
                val form = (exchange.requestURI.rawQuery ?: "") + "&" + exchange.requestBody.readBytes().decodeToString()
                val query = form.split("&").filter { "=" in it }.associate {
                    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
                }
                val body = answer(exchange.requestURI.path.substringAfterLast("/"), query).toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /** The server going down. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The admin's approval, which the app has no screen for. */
    @Synchronized
    fun approve(email: String) {
        accounts.getValue(email).approved = true
    }

    @Synchronized
    fun answer(script: String, query: Map<String, String>): String = when (script) {
        "createaccount.php" -> {
            val (fullname, email, password) = listOf("fullname", "email", "password").map { query[it].orEmpty() }
            when {
                fullname.isEmpty() || email.isEmpty() || password.isEmpty() -> "Failed"
                email in accounts -> "Email Exists"
                else -> {
                    accounts[email] = Account(accounts.size + 1, fullname, email, password, query["contact1"].orEmpty())
                    "Success"
                }
            }
        }
        "signin.php" -> {
            val account = accounts[query["email"]]
            when {
                query["email"] == null || query["password"] == null -> "Failed"
                account == null || account.password != query["password"] -> "Wrong Credentials"
                !account.approved -> "Not Approved"
                else -> JSONObject().put("id", account.id).put("fullname", account.fullname)
                    .put("email", account.email).put("contact", account.contact).toString()
            }
        }
        "updatetoken.php" -> {
            val account = accounts.values.find { it.id.toString() == query["pid"] }
            if (account == null || query["oid"].isNullOrEmpty()) "Failed" else {
                account.pushId = query["oid"]
                "Success"
            }
        }
        else -> "Failed"
    }
}
