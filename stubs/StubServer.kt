// Stand-in for the time-clock server, which can't be had here: a small HTTP server (the JDK's
// HttpServer and Gson) that keeps all its data in memory and works out every answer the app asks for.
// Start: main(port), or StubServer() in a test. Errors are plain German text with a 4xx status.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID

typealias Item = MutableMap<String, Any?>

class Refused(val code: Int, message: String) : Exception(message)

fun refuse(code: Int, message: String): Nothing = throw Refused(code, message)

class StubServer(port: Int = 0) {
    private val gson = Gson()
    private var nextId = 1
    private val states = mapOf("BW" to "Baden-Württemberg", "BY" to "Bayern", "BE" to "Berlin", "HH" to "Hamburg", "NW" to "Nordrhein-Westfalen")
    private val users = mutableListOf<Item>()
    private val tokens = mutableMapOf<String, Item>()
    /** entries (a time correction is one with a reason), vacations, sick, timewishes, watchers, invites, holidays */
    private val store = mutableMapOf<String, MutableList<Item>>()
    private val onBreak = mutableSetOf<Any?>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        users += item("fullName" to "Erika Mustermann", "email" to "mitarbeiter@example.com", "password" to "zeit2024", "role" to "user", "stateId" to "BY")
        users += item("fullName" to "Max Admin", "email" to "admin@example.com", "password" to "admin2024", "role" to "admin", "stateId" to "BY")
        server.createContext("/api/") { handle(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun item(vararg fields: Pair<String, Any?>): Item = mutableMapOf<String, Any?>("id" to "${nextId++}", *fields)

    private fun handle(exchange: HttpExchange) {
        val (code, text) = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            @Suppress("UNCHECKED_CAST")
            val body = gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java) as Map<String, Any?>? ?: emptyMap()
            val path = exchange.requestURI.path.removePrefix("/api/").trim('/').split('/')
            200 to gson.toJson(route(exchange.requestMethod, path, query, body, exchange.requestHeaders.getFirst("Authorization")))
        } catch (e: Refused) {
            e.code to e.message.orEmpty()
        } catch (e: Exception) {
            400 to "Ungültige Anfrage: ${e.message}"
        }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", (if (code == 200) "application/json" else "text/plain") + "; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: Map<String, Any?>, auth: String?): Any? {
        val text = { key: String -> (body[key] as? String)?.trim().orEmpty() }
        if (method == "POST" && path == listOf("auth", "login")) {
            val user = users.find { it["email"] == text("email") && it["password"] == body["password"] }
                ?: refuse(401, "E-Mail oder Passwort ist falsch.")
            return mapOf("token" to UUID.randomUUID().toString().also { tokens[it] = user })
        }
        val user = tokens[auth?.removePrefix("Bearer ")] ?: refuse(401, "Bitte melden Sie sich an.")
        val uid = user["id"]
        if (path[0] == "admin" && user["role"] != "admin") refuse(403, "Nur für Administratoren.")
        val today = LocalDate.now()
        val entries = store.getOrPut("entries") { mutableListOf() }
        val open = entries.find { it["userId"] == uid && it["end"] == null }
        val now = LocalTime.now().withSecond(0).withNano(0).toString()
        // ids are numbers, so "DELETE vacations/3" is matched as "DELETE vacations/#"
        return when ("$method " + path.joinToString("/") { if (it.all(Char::isDigit)) "#" else it }) {
            "GET me" -> account(user)
            "GET clock/status" -> clockStatus(user)
            "POST clock/in" -> {
                if (open != null) refuse(409, "Sie sind bereits eingestempelt.")
                onBreak -= uid
                entries.add(item("userId" to uid, "date" to "$today", "start" to now, "end" to null))
            }
            "POST clock/out" -> {
                if (open == null && uid !in onBreak) refuse(409, "Sie sind nicht eingestempelt.")
                open?.set("end", now)
                onBreak.remove(uid)
            }
            "POST clock/break-start" -> {
                (open ?: refuse(409, "Sie sind nicht eingestempelt.")).put("end", now)
                onBreak.add(uid)
            }
            "POST clock/break-end" -> {
                if (!onBreak.remove(uid)) refuse(409, "Sie sind nicht in der Pause.")
                entries.add(item("userId" to uid, "date" to "$today", "start" to now, "end" to null))
            }
            "GET week" -> {
                val monday = today.with(DayOfWeek.MONDAY).plusWeeks(query.getValue("offset").toLong())
                val days = (0L..6L).map { monday.plusDays(it) }
                mapOf(
                    "weekStart" to "$monday", "weekEnd" to "${days.last()}", "days" to days.map { day(user, it) },
                    "weekTotal" to hm(days.sumOf { d -> blocks(uid, d).sumOf(::minutes) })
                )
            }
            "GET entries" -> entries.filter { it["userId"] == uid }
                .sortedWith(compareByDescending<Item> { "${it["date"]} ${it["start"]}" }).map { it + ("duration" to hm(minutes(it))) }
            "DELETE entries/#" -> remove(entries, uid, path[1])
            "GET stats" -> {
                val mine = entries.filter { it["userId"] == uid }
                val sum = { from: LocalDate -> hm(mine.filter { date(it["date"]) in from..today }.sumOf(::minutes)) }
                mapOf(
                    "week" to sum(today.with(DayOfWeek.MONDAY)), "month" to sum(today.withDayOfMonth(1)), "year" to sum(today.withDayOfYear(1)),
                    "days" to mine.filter { date(it["date"]).year == today.year }.map { it["date"] }.distinct().size
                )
            }
            "GET timefix" -> blocks(uid, date(query["date"])).filter { it["reason"] != null }
            "POST timefix" -> {
                val start = LocalTime.parse(text("start"))
                val end = LocalTime.parse(text("end"))
                if (!end.isAfter(start)) refuse(400, "Die Korrektur endet nicht nach ihrem Beginn.")
                entries.add(item("userId" to uid, "date" to "${date(body["date"])}", "start" to "$start", "end" to "$end", "reason" to text("reason")))
            }
            "DELETE timefix/#" -> remove(entries.filter { it["reason"] != null }, uid, path[1])
            "GET vacations", "GET sick", "GET timewishes", "GET watchers", "GET invites" -> list(path[0]).filter { it["userId"] == uid }
            "POST vacations", "POST sick" -> {
                val start = date(body["startDate"])
                val end = date(body["endDate"])
                if (end.isBefore(start)) refuse(400, "Der Zeitraum endet vor seinem Beginn.")
                list(path[0]).add(item("userId" to uid, "startDate" to "$start", "endDate" to "$end", "comment" to body["comment"]))
            }
            "DELETE vacations/#", "DELETE sick/#", "DELETE timewishes/#", "DELETE watchers/#" ->
                remove(list(path[0]), uid, path[1])
            "GET workdays" -> {
                val year = query.getValue("year").toInt()
                val months = (1..12).map { m -> YearMonth.of(year, m).let { ym -> (1..ym.lengthOfMonth()).count { workday(user, ym.atDay(it)) } } }
                mapOf("year" to year, "months" to months, "total" to months.sum())
            }
            "GET calendar" -> {
                val month = YearMonth.of(query.getValue("year").toInt(), query.getValue("month").toInt())
                (1..month.lengthOfMonth()).map { month.atDay(it) }.map { d ->
                    val worked = blocks(uid, d).takeIf { it.isNotEmpty() }?.let { "Arbeitszeit ${hm(it.sumOf(::minutes))}" }
                    mapOf("date" to "$d", "text" to listOfNotNull(absence(user, d), worked).joinToString(", "))
                }
            }
            "GET profile" -> account(user) + user.filterKeys { it in listOf("stateId", "weekWorkdays", "dailyHours", "preferredTitleType") } +
                ("stateName" to states[user["stateId"]])
            "PUT profile" -> {
                if (text("fullName").isEmpty()) refuse(400, "Bitte einen Namen angeben.")
                val stateId = text("stateId").ifEmpty { null }
                if (stateId != null && stateId !in states) refuse(400, "Unbekanntes Bundesland.")
                user.putAll(mapOf(
                    "fullName" to text("fullName"), "stateId" to stateId, "weekWorkdays" to (body["weekWorkdays"] as Double).toInt(),
                    "dailyHours" to body["dailyHours"], "preferredTitleType" to (body["preferredTitleType"] as Double).toInt()
                ))
            }
            "GET states" -> states.map { (id, name) -> mapOf("id" to id, "name" to name) }
            "POST password" -> {
                if (body["current"] != user["password"]) refuse(400, "Das aktuelle Passwort ist falsch.")
                if (text("new").isEmpty()) refuse(400, "Bitte ein neues Passwort angeben.")
                user.put("password", body["new"])
            }
            "POST timewishes" -> {
                val day = (body["day"] as Double).toInt()
                if (day !in 1..7) refuse(400, "Der Wochentag muss zwischen 1 (Montag) und 7 (Sonntag) liegen.")
                list("timewishes").add(item(
                    "userId" to uid, "day" to day, "dayName" to DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.GERMAN),
                    "wishtype" to (body["wishtype"] as Double).toInt(), "hours" to body["hours"], "startDate" to "${date(body["startDate"])}",
                    "endDate" to body["endDate"]?.let { "${date(it)}" }
                ))
            }
            "POST watchers" -> {
                val other = users.find { it["email"] == text("email") && it != user } ?: refuse(404, "Kein anderer Benutzer mit dieser E-Mail-Adresse.")
                list("watchers").add(item("userId" to uid, "email" to other["email"], "createdAt" to "$today"))
            }
            "POST invites" -> {
                if (!text("email").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) refuse(400, "Bitte eine gültige E-Mail-Adresse angeben.")
                list("invites").add(item("userId" to uid, "email" to text("email"), "status" to "offen", "expiresAt" to "${today.plusDays(14)}"))
            }
            "GET admin/holidays" -> list("holidays").sortedBy { "${it["date"]}" }.map { it + ("stateName" to states[it["stateId"]]) }
            "POST admin/holidays" -> {
                if (text("name").isEmpty()) refuse(400, "Bitte einen Namen angeben.")
                val stateId = text("stateId").ifEmpty { null }
                if (stateId != null && stateId !in states) refuse(400, "Unbekanntes Bundesland.")
                list("holidays").add(item("date" to "${date(body["date"])}", "name" to text("name"), "stateId" to stateId))
            }
            "DELETE admin/holidays/#" -> remove(list("holidays"), null, path[2])
            "GET admin/users" -> users.map(::account)
            "PUT admin/users/#/role" -> {
                if (text("role") !in listOf("admin", "user")) refuse(400, "Unbekannte Rolle.")
                (users.find { it["id"] == path[2] } ?: refuse(404, "Benutzer nicht gefunden.")).put("role", text("role"))
            }
            else -> refuse(404, "Unbekannte Anfrage.")
        }.let { if (it is Unit || it is Boolean) mapOf("ok" to true) else it }
    }

    private fun list(kind: String) = store.getOrPut(kind) { mutableListOf() }

    /** Removes the item [id] of [owner] (any owner when null) from [items]; returns it. */
    private fun remove(items: List<Item>, owner: Any?, id: String): Item {
        val found = items.find { it["id"] == id && (owner == null || it["userId"] == owner) } ?: refuse(404, "Eintrag nicht gefunden.")
        store.values.forEach { it.remove(found) }
        return found
    }

    private fun account(user: Item) = user.filterKeys { it in listOf("id", "fullName", "email", "role") }

    private fun clockStatus(user: Item): Map<String, Any?> {
        val open = list("entries").find { it["userId"] == user["id"] && it["end"] == null }
        val (state, text) = when {
            open != null -> "in" to "Eingestempelt seit ${open["start"]}"
            user["id"] in onBreak -> "break" to "In Pause"
            else -> "out" to "Ausgestempelt"
        }
        return mapOf("state" to state, "stateText" to text, "today" to hm(blocks(user["id"], LocalDate.now()).sumOf(::minutes)))
    }

    private fun date(value: Any?): LocalDate = runCatching { LocalDate.parse("$value") }.getOrElse { refuse(400, "Ungültiges Datum: $value") }

    private fun blocks(uid: Any?, day: LocalDate) = list("entries").filter { it["userId"] == uid && it["date"] == "$day" }.sortedBy { "${it["start"]}" }

    /** Minutes of an entry; a running one counts until now. */
    private fun minutes(entry: Map<String, Any?>): Long {
        val end = entry["end"]?.let { LocalTime.parse("$it") } ?: LocalTime.now()
        return Duration.between(LocalTime.parse("${entry["start"]}"), end).toMinutes().coerceAtLeast(0)
    }

    private fun hm(minutes: Long) = "%d:%02d".format(minutes / 60, minutes % 60)

    private fun holiday(user: Item, day: LocalDate) =
        list("holidays").find { it["date"] == "$day" && (it["stateId"] == null || it["stateId"] == user["stateId"]) }

    private fun workday(user: Item, day: LocalDate) = day.dayOfWeek.value <= 5 && holiday(user, day) == null

    private fun covers(kind: String, user: Item, day: LocalDate) =
        list(kind).any { it["userId"] == user["id"] && day in date(it["startDate"])..date(it["endDate"]) }

    /** What stands on a day besides worked time: a holiday of the user's state, vacation or sickness. */
    private fun absence(user: Item, day: LocalDate): String? = holiday(user, day)?.let { "Feiertag: ${it["name"]}" }
        ?: if (covers("sick", user, day)) "Krank" else if (covers("vacations", user, day)) "Urlaub" else null

    private fun day(user: Item, day: LocalDate): Map<String, Any?> {
        val blocks = blocks(user["id"], day)
        val span = { b: List<Map<String, Any?>> -> "${b.first()["start"]} - ${b.last()["end"] ?: "läuft"}" }
        val total = blocks.takeIf { it.isNotEmpty() }?.let { minutes(mapOf("start" to it.first()["start"], "end" to it.last()["end"])) }
        return mapOf(
            "name" to day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.GERMAN), "date" to "$day", "isToday" to (day == LocalDate.now()),
            "statusText" to (absence(user, day) ?: when {
                blocks.any { it["end"] == null } -> "Eingestempelt"
                blocks.isNotEmpty() -> "Gearbeitet"
                day.dayOfWeek.value > 5 -> "Wochenende"
                else -> "Keine Buchung"
            }),
            "workBlocks" to blocks.map { mapOf("workTime" to span(listOf(it)), "netWorkTime" to hm(minutes(it))) },
            "workTime" to blocks.takeIf { it.isNotEmpty() }?.let(span),
            "netWorkTime" to hm(blocks.sumOf(::minutes)),
            "totalWorkTime" to total?.let(::hm)
        )
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 0)
    println("Stub-Server läuft: http://127.0.0.1:${server.port}/api")
}
