/*
 * Runs an in-memory imitation of the Cynoro API on an embedded Ktor CIO server, with every API
 * route mounted both under /api/v1 and at the root. Before any route runs, an interceptor adds a
 * Date header to the response and answers 426 UPDATE_REQUIRED when the version after the slash in
 * X-Cynoro-Client is below MIN_VERSION. StatusPages turns ApiException, argument and state errors
 * into JSON error bodies. Authenticated routes go through auth, which resolves the bearer token,
 * runs the Store call inside synchronized(store) and then dispatches the collected events. port
 * stays 0 until start has run.
 */
package com.cynoro.stub

import com.cynoro.client.core.network.dto.ApiErrorBody
import com.cynoro.client.core.network.dto.ArchiveTodoItemRequestBody
import com.cynoro.client.core.network.dto.ChangeMemberRoleRequestBody
import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.CreateTodoItemRequestBody
import com.cynoro.client.core.network.dto.DeleteAccountRequestBody
import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.LoginRequestBody
import com.cynoro.client.core.network.dto.MessageResponseBody
import com.cynoro.client.core.network.dto.MoveTodoItemRequestBody
import com.cynoro.client.core.network.dto.PasswordResetConfirmBody
import com.cynoro.client.core.network.dto.PasswordResetRequestBody
import com.cynoro.client.core.network.dto.RefreshRequestBody
import com.cynoro.client.core.network.dto.RegisterRequestBody
import com.cynoro.client.core.network.dto.ResendVerificationBody
import com.cynoro.client.core.network.dto.ResortTodoItemsRequestBody
import com.cynoro.client.core.network.dto.SnapshotRequestBody
import com.cynoro.client.core.network.dto.SyncChangesRequestBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import com.cynoro.client.core.network.dto.VersionResponseBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.toHttpDate
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.util.date.GMTDate
import java.net.URLDecoder
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The client's JSON settings: unknown keys ignored, defaults left out. */
internal val StubJson = Json { ignoreUnknownKeys = true }

private const val MIN_VERSION = "1.0.0"

/**
 * A working replacement for the Cynoro REST server, keeping its data in memory.
 * Every route is served under `/api/v1` and at the root.
 *
 * @param requestedPort the port to listen on; 0 takes a free one (see [port] after [start]).
 * @param accessTokenLifetime how long an access token is valid.
 * @param latestVersion what `/version` reports as the latest client version.
 * @param quotaBytes the attachment storage each user may use.
 */
class StubServer(
    private val requestedPort: Int = 0,
    accessTokenLifetime: Duration = 15.minutes,
    val latestVersion: String = "1.2.2",
    quotaBytes: Long = 1L shl 30,
) {
    private val mail = Mail()
    private val store = Store(Jwt(accessTokenLifetime), mail, quotaBytes)
    private val events = Events()
    private var server: EmbeddedServer<*, *>? = null

    /** The bound port, once started. */
    var port: Int = 0
        private set

    val baseUrl: String get() = "http://localhost:$port"

    /** Every mail the server has "sent" (one line each: `MAIL to <address>: <text>`), oldest first. */
    val mailbox: List<String> get() = mail.messages

    fun start(): StubServer {
        val s = embeddedServer(CIO, port = requestedPort) { module() }.start(wait = false)
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        server = s
        return this
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    private fun Application.module() {
        intercept(ApplicationCallPipeline.Plugins) {
            val call = context
            call.response.header(HttpHeaders.Date, GMTDate().toHttpDate())
            val version = call.request.headers["X-Cynoro-Client"]?.substringAfter('/', "")
            if (version != null && olderThan(version, MIN_VERSION)) {
                call.error(HttpStatusCode.UpgradeRequired, "UPDATE_REQUIRED", "Please update Cynoro.")
                finish()
            }
        }
        install(StatusPages) {
            exception<ApiException> { call, e -> call.error(e.status, e.code, e.message ?: e.code) }
            exception<Throwable> { call, e ->
                val bad = e is IllegalArgumentException || e is IllegalStateException ||
                    e is io.ktor.server.plugins.BadRequestException
                if (bad) call.error(HttpStatusCode.BadRequest, "VALIDATION_ERROR", e.message ?: "The request isn't valid.")
                else call.error(HttpStatusCode.InternalServerError, "INTERNAL_ERROR", e.toString())
            }
            status(HttpStatusCode.NotFound, HttpStatusCode.MethodNotAllowed) { status ->
                if (content is OutgoingContent.NoContent) call.error(status, status.description.uppercase().replace(' ', '_'), "No such route.")
            }
        }
        routing {
            route("/api/v1") { api() }
            api()
            get("/s/{token}") {
                val item = synchronized(store) { store.items.values.find { it.publicLinkToken == call.parameters["token"] } }
                    ?: return@get call.page(HttpStatusCode.NotFound, "Not found", "<p>This link doesn't work anymore.</p>")
                val subs = synchronized(store) { store.subsOf(item.id) }
                call.page(
                    HttpStatusCode.OK, item.title,
                    listOfNotNull(
                        item.dueDate?.let { "<p>Due ${it}${item.dueTime?.let { t -> " $t" } ?: ""}</p>" },
                        item.description?.let { "<p style=\"white-space:pre-wrap\">${esc(it)}</p>" },
                        subs.takeIf { it.isNotEmpty() }?.joinToString("", "<ul>", "</ul>") {
                            "<li>${if (it.done) "&#9745;" else "&#9744;"} ${esc(it.title)}</li>"
                        },
                    ).joinToString(""),
                )
            }
            for (name in listOf("impressum", "privacy", "terms", "withdrawal", "refund", "changelog")) {
                get("/$name") {
                    call.page(HttpStatusCode.OK, name.replaceFirstChar { it.uppercase() }, "<p>This is a local test server; there is no such text here.</p>")
                }
            }
        }
    }

    private fun Route.api() {
        get("/version") { call.json(VersionResponseBody(MIN_VERSION, latestVersion, "${call.base()}/changelog")) }

        route("/auth") {
            post("/register") {
                val b = call.body<RegisterRequestBody>()
                synchronized(store) { store.register(b, call.base()) }
                call.json(MessageResponseBody("Check your inbox to confirm your e-mail address."))
            }
            post("/login") {
                val b = call.body<LoginRequestBody>()
                call.json(synchronized(store) { store.login(b.email, b.password) })
            }
            post("/refresh") {
                val b = call.body<RefreshRequestBody>()
                call.json(synchronized(store) { store.refresh(b.refreshToken) })
            }
            post("/logout") {
                val token = runCatching { call.body<RefreshRequestBody>().refreshToken }.getOrNull()
                if (token != null) synchronized(store) { store.logout(token) }
                call.json(MessageResponseBody("Logged out."))
            }
            get("/verify") {
                val ok = synchronized(store) { store.verify(call.request.queryParameters["token"].orEmpty()) }
                if (ok) call.page(HttpStatusCode.OK, "E-mail confirmed", "<p>Your e-mail address is confirmed. You can log in to Cynoro now.</p>")
                else call.page(HttpStatusCode.BadRequest, "Link not valid", "<p>This link is invalid or has expired.</p>")
            }
            post("/resend-verification") {
                val b = call.body<ResendVerificationBody>()
                synchronized(store) { store.resendVerification(b.email, b.password, call.base()) }
                call.json(MessageResponseBody("Sent."))
            }
            post("/password-reset/request") {
                val b = call.body<PasswordResetRequestBody>()
                synchronized(store) { store.requestPasswordReset(b.email) }
                call.json(MessageResponseBody("If the address is registered, a code is on its way."))
            }
            post("/password-reset/confirm") {
                val b = call.body<PasswordResetConfirmBody>()
                call.json(synchronized(store) { store.confirmPasswordReset(b) })
            }
        }

        route("/me") {
            get { call.json(call.auth { me(it.user) }) }
            delete {
                val b = call.body<DeleteAccountRequestBody>()
                call.auth { deleteAccount(it, b.password) }
                call.ok()
            }
            post("/delete") {
                val b = call.body<DeleteAccountRequestBody>()
                call.auth { deleteAccount(it, b.password) }
                call.ok()
            }
            put("/avatar") {
                val upload = call.upload()
                call.json(call.auth { setAvatar(it, upload); me(it.user) })
            }
            delete("/avatar") {
                call.auth { deleteAvatar(it) }
                call.ok()
            }
            get("/preferences") { call.json(call.auth { it.user.prefs }) }
            patch("/preferences") {
                val b = call.body<UpdatePreferencesRequestBody>()
                call.json(call.auth { updatePreferences(it.user, b) })
            }
            get("/storage") { call.json(call.auth { storage(it) }) }
            get("/invites") { call.json(call.auth { myInvites(it.user) }) }
            post("/invites/{id}/accept") { call.json(call.auth { acceptInvite(it, call.p("id")) }) }
            post("/invites/{id}/decline") {
                call.auth { declineInvite(it, call.p("id")) }
                call.ok()
            }
            post("/trial") { call.auth { refuseBilling() } }
        }
        post("/billing/checkout") { call.auth { refuseBilling() } }
        post("/billing/portal") { call.auth { refuseBilling() } }

        get("/users/{userId}/avatar") {
            val user = call.auth { avatarFor(it, call.p("userId")) }
            call.respondBytes(user.avatar!!, ContentType.parse(user.avatarType))
        }

        route("/lists") {
            get { call.json(call.auth { myLists(it.user) }) }
            post {
                val b = call.body<CreateListRequestBody>()
                call.json(call.auth { createList(it, b) })
            }
            route("/{listId}") {
                patch {
                    val b = call.body<UpdateListRequestBody>()
                    call.json(call.auth { updateList(it, call.p("listId"), b) })
                }
                delete {
                    call.auth { deleteList(it, call.p("listId")) }
                    call.ok()
                }
                get("/members") { call.json(call.auth { memberList(it, call.p("listId")) }) }
                patch("/members/{userId}") {
                    val b = call.body<ChangeMemberRoleRequestBody>()
                    call.json(call.auth { changeRole(it, call.p("listId"), call.p("userId"), b.role) })
                }
                delete("/members/{userId}") {
                    call.auth { removeMember(it, call.p("listId"), call.p("userId")) }
                    call.ok()
                }
                post("/invites") {
                    val b = call.body<InviteRequestBody>()
                    call.json(call.auth { invite(it, call.p("listId"), b) })
                }
                get("/invites") { call.json(call.auth { listInvites(it, call.p("listId")) }) }
                delete("/invites/{inviteId}") {
                    call.auth { revokeInvite(it, call.p("listId"), call.p("inviteId")) }
                    call.ok()
                }
                route("/todo-items") { todoItems() }
            }
        }

        post("/sync/changes") {
            val b = call.body<SyncChangesRequestBody>()
            call.json(call.auth { applyChanges(it, b) })
        }
        post("/sync/snapshot") {
            val b = call.body<SnapshotRequestBody>()
            call.json(call.auth { snapshot(it, b) })
        }
        get("/events") {
            val (user, sid) = call.auth { it.user to it.sid }
            events.stream(call, user.id, sid)
        }
    }

    /** Routes under `/lists/{listId}/todo-items`. */
    private fun Route.todoItems() {
        get { call.json(call.auth { listItems(it, call.p("listId")) }) }
        post {
            val b = call.body<CreateTodoItemRequestBody>()
            val at = call.changedAt()
            call.json(call.auth { itemBody(createItem(it, call.p("listId"), b, at)) })
        }
        get("/archived") { call.json(call.auth { archivedPage(it, call.p("listId"), call.request.queryParameters["cursor"]) }) }
        post("/resort") {
            val b = call.body<ResortTodoItemsRequestBody>()
            call.json(call.auth { resort(it, call.p("listId"), b.criterion) })
        }
        route("/{todoItemId}") {
            get { call.json(call.auth { itemBody(itemFor(it, call.p("todoItemId"))) }) }
            patch {
                val patch = call.body<JsonObject>()
                val at = call.changedAt()
                call.json(call.auth { patchItem(it, call.p("todoItemId"), patch, at); itemBody(itemFor(it, call.p("todoItemId"))) })
            }
            delete {
                call.auth { deleteItem(it, call.p("todoItemId")) }
                call.ok()
            }
            post("/archive") {
                val b = call.body<ArchiveTodoItemRequestBody>()
                call.json(call.auth { itemBody(archive(it, call.p("todoItemId"), b.completedOn)) })
            }
            get("/restore-preview") { call.json(call.auth { restorePreview(it, call.p("todoItemId")) }) }
            post("/restore") { call.json(call.auth { itemBody(restore(it, call.p("todoItemId"))) }) }
            post("/move") {
                val b = call.body<MoveTodoItemRequestBody>()
                call.json(call.auth { itemBody(move(it, call.p("todoItemId"), b.targetListId)) })
            }
            post("/public-link") { call.json(call.auth { publicLink(it, call.p("todoItemId")) }) }
            delete("/public-link") {
                call.auth { revokePublicLink(it, call.p("todoItemId")) }
                call.ok()
            }
            route("/subitems") {
                get { call.json(call.auth { listSubs(it, call.p("todoItemId")) }) }
                post {
                    val raw = call.body<JsonObject>()
                    val b = StubJson.decodeFromJsonElement(CreateSubitemRequestBody.serializer(), raw)
                    val id = b.subitemId ?: raw["id"]?.jsonPrimitive?.contentOrNull ?: newId()
                    val at = call.changedAt()
                    call.json(call.auth { subBody(createSub(it, call.p("todoItemId"), id, b.title, at)) })
                }
                patch("/{subitemId}") {
                    val patch = call.body<JsonObject>()
                    val at = call.changedAt()
                    call.json(call.auth {
                        patchSub(it, call.p("todoItemId"), call.p("subitemId"), patch, at)
                        subsOf(call.p("todoItemId")).first { s -> s.id == call.p("subitemId") }.let(::subBody)
                    })
                }
                delete("/{subitemId}") {
                    call.auth { deleteSub(it, call.p("todoItemId"), call.p("subitemId")) }
                    call.ok()
                }
            }
            route("/attachments") {
                post {
                    val upload = call.upload()
                    call.json(call.auth { attachmentBody(addAttachment(it, call.p("todoItemId"), upload)) })
                }
                get("/{attachmentId}/content") {
                    val a = call.auth { attachmentFor(it, call.p("todoItemId"), call.p("attachmentId")) }
                    call.respondBytes(a.bytes, runCatching { ContentType.parse(a.contentType) }.getOrDefault(ContentType.Application.OctetStream))
                }
                delete("/{attachmentId}") {
                    call.auth { deleteAttachment(it, call.p("todoItemId"), call.p("attachmentId")) }
                    call.ok()
                }
            }
        }
    }

    /**
     * Runs [block] on the store for the bearer of the request's access token (401 without a valid one),
     * then sends the live signals it collected.
     */
    private fun <T> ApplicationCall.auth(block: Store.(Ctx) -> T): T {
        val token = request.headers[HttpHeaders.Authorization]
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val baseUrl = base()
        return synchronized(store) {
            val (user, sid) = token?.let(store::session)
                ?: refuse(HttpStatusCode.Unauthorized, "UNAUTHORIZED", "Log in again, please.")
            val ctx = Ctx(user, sid, baseUrl)
            store.block(ctx).also { store.dispatch(ctx, events) }
        }
    }
}

/** Starts a [StubServer] on [port] (0 = a free port). */
fun startStubServer(
    port: Int = 0,
    accessTokenLifetime: Duration = 15.minutes,
    latestVersion: String = "1.2.2",
): StubServer = StubServer(port, accessTokenLifetime, latestVersion).start()

/** Starts the server on args[0] or 8080, with args[1] (if given) as the latest version `/version` reports, and keeps running. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = args.getOrNull(1)?.let { startStubServer(port, latestVersion = it) } ?: startStubServer(port)
    println("Cynoro stub server on ${server.baseUrl} (API also under ${server.baseUrl}/api/v1)")
    Thread.currentThread().join()
}

// ─── Request and response helpers ───

private suspend inline fun <reified T> ApplicationCall.body(): T = StubJson.decodeFromString<T>(String(receive<ByteArray>(), Charsets.UTF_8))

private suspend inline fun <reified T> ApplicationCall.json(value: T, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(StubJson.encodeToString<T>(value), ContentType.Application.Json, status)

private suspend fun ApplicationCall.ok() = respondText("{}", ContentType.Application.Json)

private suspend fun ApplicationCall.error(status: HttpStatusCode, code: String, message: String) {
    if (status == HttpStatusCode.Unauthorized && code == "UNAUTHORIZED") response.header(HttpHeaders.WWWAuthenticate, "Bearer")
    json(ApiErrorBody(code, message), status)
}

private suspend fun ApplicationCall.page(status: HttpStatusCode, title: String, html: String) = respondText(
    "<!doctype html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head>" +
        "<body style=\"font-family:sans-serif;max-width:40em;margin:3em auto\"><h1>${esc(title)}</h1>$html</body></html>",
    ContentType.Text.Html, status,
)

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun ApplicationCall.p(name: String): String = parameters[name]!!

private fun ApplicationCall.base(): String = "${request.local.scheme}://${request.headers[HttpHeaders.Host] ?: "localhost"}"

private fun ApplicationCall.changedAt(): Instant = request.headers["Cynoro-Changed-At"]?.let(Instant::parse) ?: serverNow()

private fun olderThan(version: String, min: String): Boolean {
    val a = version.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val b = min.split('.').map { it.toInt() }
    for (i in 0 until maxOf(a.size, b.size)) {
        val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (d != 0) return d < 0
    }
    return false
}

/**
 * The file of a multipart/form-data body: the part named `file`, else the first part with a filename.
 * The Content-Disposition is read leniently (unknown tokens ignored, quoted or bare values, `filename*`
 * preferred over `filename`).
 */
private suspend fun ApplicationCall.upload(): Upload {
    val boundary = request.headers[HttpHeaders.ContentType]?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
        ?: invalidRequest("Send the file as multipart/form-data.")
    val body = String(receive<ByteArray>(), Charsets.ISO_8859_1)
    for (part in body.split("--$boundary").drop(1)) {
        if (part.startsWith("--")) break
        val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val headers = String(part.substring(0, headerEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            .split("\r\n").filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val params = dispositionParams(headers["content-disposition"] ?: continue)
        if (params["name"] != "file" && "filename" !in params && "filename*" !in params) continue
        val name = params["filename*"]?.let { v ->
            runCatching { URLDecoder.decode(v.substringAfter("''").replace("+", "%2B"), v.substringBefore("'").ifEmpty { "UTF-8" }) }.getOrNull()
        } ?: params["filename"]?.takeIf { it.isNotEmpty() } ?: "file"
        val content = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return Upload(name.substringAfterLast('/').substringAfterLast('\\'), headers["content-type"], content)
    }
    invalidRequest("The request has no part named file.")
}

private fun dispositionParams(header: String): Map<String, String> {
    val out = HashMap<String, String>()
    Regex("""([^;=\s]+)\s*(?:=\s*("(?:[^"\\]|\\.)*"|[^;]*))?""").findAll(header).forEach { m ->
        var value = m.groupValues[2].trim()
        if (value.length >= 2 && value.startsWith('"')) value = value.substring(1, value.length - 1).replace(Regex("""\\(.)"""), "$1")
        out.putIfAbsent(m.groupValues[1].lowercase(), value)
    }
    return out
}
