package com.cynoro.client.core.data

import app.cash.sqldelight.db.SqlDriver
import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.core.data.di.IoDispatcher
import com.cynoro.client.core.data.di.dataModule
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.DatabaseDriverFactory
import com.cynoro.client.core.database.DesktopDatabaseDriverFactory
import com.cynoro.client.core.database.createCynoroDatabase
import com.cynoro.client.core.model.DesktopAppDirectories
import com.cynoro.client.core.model.ListIcon
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.network.auth.DesktopTokenStorage
import com.cynoro.client.core.network.auth.TokenStorage
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.stub.StubServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The replacement REST server from stubs/, started in-process on a free port. The port stays the
 * same across [goOffline]/[comeBack], so clients built against it reach it again; the data lives
 * on in memory meanwhile.
 */
class TestServer(accessTokenLifetime: Duration = 15.minutes) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val stub = StubServer(requestedPort = port, accessTokenLifetime = accessTokenLifetime).start()
    val baseUrl: String get() = stub.baseUrl

    fun goOffline() = stub.stop()

    fun comeBack() {
        stub.start()
    }

    /** The verification link of the last mail the server "sent" to [email]. */
    fun verificationLink(email: String): String =
        stub.mailbox.last { it.startsWith("MAIL to $email:") && " verify " in it }.substringAfter(" verify ")

    override fun close() = stub.stop()
}

/**
 * One client as the program builds it: `dataModule(baseUrl)` (with the network and database
 * modules it includes) plus [extraModules] (e.g. a feature module), each with its own database and
 * session file under a fresh temporary XDG data folder, and never the OS keyring.
 */
class TestClient(
    val server: TestServer,
    private val extraModules: List<Module> = emptyList(),
    val home: File = Files.createTempDirectory("cynoro-test").toFile(),
) : AutoCloseable {
    val dirs = DesktopAppDirectories.resolve("Linux", home.path) { name ->
        mapOf("XDG_DATA_HOME" to "$home/data", "XDG_CACHE_HOME" to "$home/cache")[name]
    }

    private val io = Executors.newCachedThreadPool()

    val koin: Koin = koinApplication {
        allowOverride(true)
        modules(
            listOf(
                dataModule(server.baseUrl),
                // databaseModule is one shared module object, and Koin keeps a single's instance in
                // its module, so the driver and database are defined here again (the same way) to
                // give each client in this JVM its own.
                module {
                    single<CoroutineDispatcher>(IoDispatcher) { io.asCoroutineDispatcher() }
                    single<DatabaseDriverFactory> { DesktopDatabaseDriverFactory(dirs.data) }
                    single<SqlDriver> { get<DatabaseDriverFactory>().createDriver() } onClose { it?.close() }
                    single<CynoroDatabase> { createCynoroDatabase(get()) }
                    single<TokenStorage> {
                        DesktopTokenStorage {
                            DesktopTokenStorage.defaultCredentialStore(
                                keyring = { error("no keyring in tests") },
                                fallbackFile = File(dirs.data, "session.properties"),
                            )
                        }
                    }
                },
            ) + extraModules,
        )
    }.koin

    inline fun <reified T : Any> get(): T = koin.get()

    private val applicationScope: CoroutineScope = koin.get(ApplicationScope)

    val session: SessionManager get() = get()

    /** Registers [email], follows the mailed verification link and logs in. */
    suspend fun signUp(email: String, password: String = PASSWORD, name: String = email.substringBefore('@')) {
        session.register(email, password, name).getOrThrow()
        java.net.URI(server.verificationLink(email)).toURL().readText()
        logIn(email, password)
    }

    suspend fun logIn(email: String, password: String = PASSWORD) {
        session.login(email, password).getOrThrow()
        session.state.first { it is SessionState.LoggedIn }
    }

    /** Quits this client, keeping its data folder, and starts it again on that folder (an app restart). */
    fun restart(): TestClient {
        quit()
        return TestClient(server, extraModules, home)
    }

    override fun close() {
        // A restarted client is quit already, and its folder is the new client's.
        if (!applicationScope.isActive) return
        quit()
        home.deleteRecursively()
    }

    /**
     * Closes the graph once the work on it has ended: its application scope, and the database work
     * on [io], such as the cache wipe of a logout a view model started.
     */
    private fun quit() {
        runBlocking { applicationScope.coroutineContext.job.cancelAndJoin() }
        io.shutdown()
        io.awaitTermination(10, TimeUnit.SECONDS)
        koin.close()
    }

    companion object {
        const val PASSWORD = "correct horse 1"
    }
}

/**
 * Waits past the grain of the change clocks. Each client stamps its changes with its own
 * ServerClock, set from the whole-second `Date` header, so it may run up to a second behind the
 * server or another client, and the server then drops an edit as stale against a field that the
 * server or the other client wrote less than a second before. Tests that edit such a field wait
 * this long first.
 */
suspend fun nextSecond() = delay(1_100)

/** Polls [read] until it gives a value that [done] accepts (or fails after [timeout]). */
suspend fun <T> eventually(timeout: Duration = 15.seconds, read: suspend () -> T, done: (T) -> Boolean): T =
    withTimeout(timeout) {
        while (true) {
            val value = read()
            if (done(value)) return@withTimeout value
            delay(50)
        }
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

/** Runs [block] with a fresh server and one signed-up client; closes both afterwards. */
fun withClient(
    email: String = "ann@example.com",
    accessTokenLifetime: Duration = 15.minutes,
    extraModules: List<Module> = emptyList(),
    block: suspend TestClient.() -> Unit,
) {
    TestServer(accessTokenLifetime).use { server ->
        TestClient(server, extraModules).use { client ->
            runBlocking {
                client.signUp(email)
                client.block()
            }
        }
    }
}

/** A server with two signed-up clients, ann@example.com and bob@example.com. */
fun withTwoUsers(block: suspend (ann: TestClient, bob: TestClient) -> Unit) {
    TestServer().use { server ->
        TestClient(server).use { ann ->
            TestClient(server).use { bob ->
                runBlocking {
                    ann.signUp("ann@example.com")
                    bob.signUp("bob@example.com")
                    block(ann, bob)
                }
            }
        }
    }
}

/** Creates a list and returns its id. */
suspend fun TestClient.newList(name: String): ListId =
    get<ListRepository>().createList(name, ListIcon("📋")).getOrThrow()

/** Accepts [owner]'s invitation to [listId] (sent here to this client's user). */
suspend fun TestClient.join(owner: TestClient, listId: ListId) {
    val email = get<ProfileRepository>().let {
        it.refresh().getOrThrow()
        it.observeProfile().first { p -> p != null }!!.email
    }
    owner.get<MembershipRepository>().invite(listId, email, Role.EDITOR).getOrThrow()
    val invitations = get<InvitationRepository>()
    invitations.refresh().getOrThrow()
    invitations.accept(invitations.observeInvitations().first().single { it.listId == listId }).getOrThrow()
}

/** The list's active items as the server has them. */
suspend fun TestClient.serverItems(listId: ListId) =
    get<TodoItemNetworkDataSource>().getTodoItems(listId.value)

/** The cached item [id], or null. */
suspend fun TestClient.cachedItem(id: TodoItemId): TodoItem? = get<TodoItemRepository>().observeTodoItem(id).first()
