/*
 * Stand-in for the app's backend, which can't be had here: a small working HTTP server on this
 * machine (the JDK's com.sun.net.httpserver) that answers the calls of RestClient's ApiInterface in
 * the app's envelope ({"status", "message", "data"}), computed from what it holds. It starts from
 * the records a run hands it as JSON (accounts, teams, template) and keeps what the app changes.
 * One-time codes go to its log (in real life they go out by SMS), where a run reads them.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class BackendStandIn private constructor(val port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var accounts = JsonArray()
    private var teams = JsonArray()
    private var template = JsonArray()
    private val files = HashMap<String, ByteArray>()
    private var nextFleetId = 1000
    /** What the server wrote: one-time codes among them. */
    val log: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                handle(exchange)
            } catch (e: Refusal) {
                e.status to envelope(e.status, e.message, null)
            }
            exchange.responseHeaders.add("Content-Type", if (exchange.requestURI.path.startsWith("/files/")) "image/jpeg" else "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Replaces everything held with the records of this JSON (accounts, teams, template). */
    @Synchronized
    fun load(records: String) {
        val seed = JsonParser().parse(records).asJsonObject
        accounts = seed.getAsJsonArray("accounts") ?: JsonArray()
        teams = seed.getAsJsonArray("teams") ?: JsonArray()
        template = seed.getAsJsonArray("template") ?: JsonArray()
        files.clear()
        log.clear()
    }

    fun account(loginId: String): JsonObject? =
        accounts.map { it.asJsonObject }.firstOrNull { it.str("login_id") == loginId }

    /** The last one-time code the log shows for this username. */
    fun lastCode(loginId: String): String? =
        log.lastOrNull { it.startsWith("OTP for $loginId: ") }?.substringAfterLast(' ')

    private class Refusal(val status: Int, override val message: String) : Exception(message)

    private fun refuse(message: String, status: Int = 400): Nothing = throw Refusal(status, message)

    private fun envelope(status: Int, message: String, data: JsonElement?) = Gson().toJson(JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
        add("data", data)
    }).toByteArray()

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    @Synchronized
    private fun handle(exchange: HttpExchange): Pair<Int, ByteArray> {
        val path = exchange.requestURI.path.trimStart('/')
        if (path.startsWith("files/")) return 200 to (files[path.removePrefix("files/")] ?: refuse("No such file", 404))
        val body = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val parts = if (contentType.startsWith("multipart/")) Multipart.parse(body, contentType) else emptyMap()
        val form = if (parts.isEmpty()) parseForm(String(body)) else parts.mapValues { String(it.value.second) }
        val ok = { message: String, data: JsonElement? -> 200 to envelope(200, message, data) }
        return when (path) {
            "fleet/signup" -> ok("Account created", publicView(signUp(form)))
            "fleet/verify_otp" -> ok("Verified", publicView(verify(form)))
            "fleet/resend_otp" -> {
                newCode(session(form))
                ok("A new code was sent", null)
            }
            "fleet/logout" -> {
                session(form).remove("access_token")
                ok("Logged out", null)
            }
            "fleet/access_token_login" -> ok("Logged in", publicView(session(form)))
            "fleet/edit_profile" -> ok("Profile updated", publicView(editProfile(session(form), form)))
            "fleet/upload_profile_pic" -> {
                val account = session(form)
                account.addProperty("fleet_image", store(parts["fleet_image"] ?: refuse("fleet_image is required")))
                ok("Picture updated", JsonObject().apply { add("fleet_image", account.get("fleet_image")) })
            }
            "upload_file" -> {
                session(form)
                ok("Uploaded", JsonObject().apply { addProperty("url", store(parts["file"] ?: refuse("file is required"))) })
            }
            "fleet/view_signup" -> ok("Sign-up details", JsonObject().apply { add("signup_template", signupTemplate(ownAccount(form))) })
            "fleet/edit_signup" -> ok("Sign-up details saved", publicView(editSignup(ownAccount(form), form)))
            "fleet/team_tags" -> {
                session(form)
                ok("Teams", JsonObject().apply { add("teams", teams) })
            }
            "fleet/delete_account" -> {
                accounts.remove(ownAccount(form))
                ok("Account deleted", null)
            }
            "fleet/register_payout_account" -> ok("Payout details saved", registerPayout(session(form), form))
            "fleet/wallet" -> ok("Wallet", wallet(ownAccount(form), form))
            "tasks/count_for_month" -> ok("Tasks", countForMonth(session(form), form))
            "tasks/edit_multiple" -> {
                editTasks(session(form), form)
                ok("Tasks rescheduled", null)
            }
            else -> refuse("Unknown call $path", 404)
        }
    }

    /** The session's account, which must be the fleet the call names. */
    private fun ownAccount(form: Map<String, String>): JsonObject {
        val account = session(form)
        if (form["fleet_id"] != account.str("fleet_id")) refuse("Not your account", 403)
        return account
    }

    /** Keeps an uploaded file and answers its URL. */
    private fun store(part: Pair<String?, ByteArray>): String {
        val name = UUID.randomUUID().toString() + "_" + (part.first ?: "file")
        files[name] = part.second
        return "http://127.0.0.1:$port/files/$name"
    }

    private fun editProfile(account: JsonObject, form: Map<String, String>): JsonObject {
        if (!form["phone"].orEmpty().matches(Regex("\\+?[0-9]{6,15}"))) refuse("Invalid phone number")
        if (form["username"].isNullOrBlank()) refuse("Name is required")
        val oldPassword = form["old_password"]
        if (oldPassword != null) {
            if (oldPassword != account.str("password")) refuse("Wrong old password")
            if (form["new_password"].orEmpty().length < 6) refuse("Password must be at least 6 characters")
            account.addProperty("password", form["new_password"])
        }
        val team = form["team"].orEmpty()
        if (team.isNotEmpty() && teams.none { it.asString == team }) refuse("Unknown team")
        account.addProperty("name", form["username"])
        account.addProperty("first_name", form["first_name"])
        account.addProperty("last_name", form["last_name"])
        account.addProperty("phone", form["phone"])
        if (form.containsKey("team")) account.addProperty("team_name", team)
        return account
    }

    /** The template's fields with this account's values. */
    private fun signupTemplate(account: JsonObject): JsonArray {
        val values = account.getAsJsonObject("fleet_data") ?: JsonObject()
        val fields = template.deepCopy()
        for (field in fields.map { it.asJsonObject }) field.add("fleet_data", values.get(field.str("label")))
        return fields
    }

    /** Keeps the value of each template field the call names in the account's fleet_data. */
    private fun editSignup(account: JsonObject, form: Map<String, String>): JsonObject {
        val values = account.getAsJsonObject("fleet_data") ?: JsonObject().also { account.add("fleet_data", it) }
        for (label in template.mapNotNull { it.asJsonObject.str("label") }) form[label]?.let { values.addProperty(label, it) }
        return account
    }

    private fun registerPayout(account: JsonObject, form: Map<String, String>): JsonObject {
        val required = when (form["transferMode"]) {
            "1" -> listOf("beneficiaryPhoneNo", "beneficiaryVPA")
            "2" -> listOf("beneficiaryPhoneNo", "beneficiaryAccount", "beneficiaryIFSC")
            "3" -> if (form["beneficiaryEmail"].isNullOrEmpty()) listOf("beneficiaryName", "beneficiaryPhoneNo") else listOf("beneficiaryEmail")
            else -> refuse("Unknown transfer mode")
        }
        val details = JsonObject()
        details.addProperty("transferMode", form["transferMode"]!!.toInt())
        for (key in required) {
            if (form[key].isNullOrBlank()) refuse("$key is required")
            details.addProperty(key, form[key])
        }
        account.add("payout_details", details)
        return details
    }

    /**
     * The transactions of the days asked for that match the filters, and the balance of each
     * wallet type (credits less debits) up to the last day.
     */
    private fun wallet(account: JsonObject, form: Map<String, String>): JsonObject {
        val all = (account.getAsJsonArray("transactions") ?: JsonArray()).map { it.asJsonObject }
        val from = form["starting_date"].orEmpty()
        val to = form["ending_date"].orEmpty()
        val day = { t: JsonObject -> t.str("creationDatetime").orEmpty().take(10) }
        val history = JsonArray()
        all.filter { day(it) in from..to }
            .filter { form["wallet_type"] == null || it.str("walletType") == form["wallet_type"] }
            .filter { form["transaction_type"] == null || it.str("transactionType") == form["transaction_type"] }
            .filter { form["reference_id"] == null || it.str("referenceId").orEmpty().contains(form["reference_id"]!!, true) }
            .take(form["limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
            .forEach { history.add(it) }
        val balances = JsonArray()
        for ((type, name) in WALLET_NAMES) {
            val own = all.filter { it.get("walletType").asInt == type && day(it) <= to }
            if (own.isEmpty()) continue
            val balance = own.sumOf { if (it.get("transactionType").asInt == CREDIT) it.get("amount").asDouble else -it.get("amount").asDouble }
            balances.add(JsonObject().apply {
                addProperty("walletType", type)
                addProperty("walletName", name)
                addProperty("walletBalance", balance)
            })
        }
        return JsonObject().apply {
            add("transactionHistory", history)
            add("walletBalance", balances)
        }
    }

    /** The number of tasks on each day of the month (1 to 12) that has any. */
    private fun countForMonth(account: JsonObject, form: Map<String, String>): JsonArray {
        val month = String.format("%s-%02d", form["year"], form["month"]?.toIntOrNull() ?: 0)
        val counts = sortedMapOf<String, Int>()
        for (task in (account.getAsJsonArray("tasks") ?: JsonArray()).map { it.asJsonObject }) {
            val date = (task.str("job_pickup_datetime") ?: task.str("job_delivery_datetime")).orEmpty().take(10)
            if (date.startsWith(month)) counts[date] = (counts[date] ?: 0) + 1
        }
        return JsonArray().apply {
            counts.forEach { (date, count) -> add(JsonObject().apply { addProperty("date", date); addProperty("count", count) }) }
        }
    }

    /** Moves the tasks named to their new times; an unknown task refuses the whole call. */
    private fun editTasks(account: JsonObject, form: Map<String, String>) {
        val tasks = (account.getAsJsonArray("tasks") ?: JsonArray()).map { it.asJsonObject }
        val changes = listOf("pickups", "deliveries", "appointments").flatMap { kind ->
            JsonParser().parse(form[kind] ?: "[]").asJsonArray.map { kind to it.asJsonObject }
        }
        val found = changes.map { (kind, change) ->
            Triple(kind, change, tasks.firstOrNull { it.str("job_id") == change.str("job_id") } ?: refuse("Task ${change.str("job_id")} not found"))
        }
        for ((kind, change, task) in found) {
            when (kind) {
                "pickups" -> task.add("job_pickup_datetime", change.get("time"))
                "deliveries" -> task.add("job_delivery_datetime", change.get("time"))
                else -> {
                    task.add("job_pickup_datetime", change.get("start_time"))
                    task.add("job_delivery_datetime", change.get("end_time"))
                }
            }
            task.addProperty("reschedule_reason", form["reschedule_reason"])
        }
    }

    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** The account of a live access token. */
    private fun session(form: Map<String, String>): JsonObject {
        val token = form["access_token"] ?: form["fleet_access_token"]
        if (token.isNullOrEmpty()) refuse("Session expired, please log in again", 401)
        return accounts.map { it.asJsonObject }.firstOrNull { it.str("access_token") == token }
            ?: refuse("Session expired, please log in again", 401)
    }

    /** The account as the app sees it: no password, code or private records. */
    private fun publicView(account: JsonObject): JsonObject {
        val view = account.deepCopy()
        for (key in PRIVATE) view.remove(key)
        view.add("agent_rules", account.get("agent_rules") ?: JsonObject())
        return view
    }

    /** A code other than the one before, which goes stale. */
    private fun newCode(account: JsonObject) {
        var code: String
        do code = String.format("%04d", Random.nextInt(10000)) while (code == account.str("otp"))
        account.addProperty("otp", code)
        log.add("OTP for ${account.str("login_id")}: $code")
    }

    private fun signUp(form: Map<String, String>): JsonObject {
        for (key in listOf("first_name", "last_name", "login_id", "phone", "email", "password", "country_code")) {
            if (form[key].isNullOrBlank()) refuse("$key is required")
        }
        if (!form["email"]!!.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) refuse("Invalid email")
        if (form["password"]!!.length < 6) refuse("Password must be at least 6 characters")
        if (account(form["login_id"]!!) != null) refuse("Username already taken")
        val account = JsonObject()
        for (key in listOf("name", "first_name", "last_name", "login_id", "phone", "email", "password", "country_code", "device_token")) {
            account.addProperty(key, form[key])
        }
        account.addProperty("fleet_id", (nextFleetId++).toString())
        account.addProperty("access_token", UUID.randomUUID().toString())
        account.addProperty("registration_status", OTP_PENDING)
        account.addProperty("fleet_Signup", 1)
        account.addProperty("fleet_signup_otp_message", "Enter the code sent to ${form["country_code"]} ${form["phone"]}")
        newCode(account)
        accounts.add(account)
        return account
    }

    private fun verify(form: Map<String, String>): JsonObject {
        val account = session(form)
        if (account.str("otp") == null || form["otp"] != account.str("otp")) refuse("Invalid verification code")
        account.remove("otp")
        account.addProperty("registration_status", VERIFIED)
        return account
    }

    companion object {
        const val OTP_PENDING = 1
        const val VERIFIED = 2
        const val CREDIT = 2
        private val WALLET_NAMES = linkedMapOf(1 to "Wallet", 2 to "Credit", 4 to "Hourly earning", 5 to "Meal")
        private val PRIVATE = listOf("password", "otp", "transactions", "tasks", "payout_details", "fleet_data")
        private var running: BackendStandIn? = null
        private const val STOP = "standin.stop"

        /**
         * The stand-in on this port, holding these records. A process may load this class more than
         * once (each Robolectric sandbox has its own class loader), so the server of another copy is
         * stopped first; its stop is kept in the system properties, which all copies share.
         */
        @JvmStatic
        @Synchronized
        fun start(port: Int, records: String): BackendStandIn {
            val standIn = running ?: run {
                (System.getProperties()[STOP] as Runnable?)?.run()
                BackendStandIn(port).also { started ->
                    running = started
                    System.getProperties()[STOP] = Runnable { started.server.stop(0) }
                }
            }
            standIn.load(records)
            return standIn
        }
    }
}

/** Reads a multipart/form-data body: each part's file name (or null) and bytes, by part name. */
object Multipart {
    fun parse(body: ByteArray, contentType: String): Map<String, Pair<String?, ByteArray>> {
        val boundary = ("--" + contentType.substringAfter("boundary=").trim('"')).toByteArray(Charsets.ISO_8859_1)
        val text = String(body, Charsets.ISO_8859_1)
        val marker = String(boundary, Charsets.ISO_8859_1)
        val parts = HashMap<String, Pair<String?, ByteArray>>()
        for (chunk in text.split(marker).drop(1)) {
            if (chunk.startsWith("--")) break
            val headers = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            parts[name] = fileName to content.toByteArray(Charsets.ISO_8859_1)
        }
        return parts
    }
}
