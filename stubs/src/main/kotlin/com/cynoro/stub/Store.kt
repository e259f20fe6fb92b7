/*
 * Keeps accounts, lists, memberships, invitations, items, subitems and attachments in plain maps
 * and lists, and refuses a bad request by throwing ApiException through refuse or invalidRequest,
 * each with an HTTP status and an error code. Accounts move from register, which mails a
 * verification link valid 24 hours, to verify and then login, which issues a JWT access token and
 * a refresh token that refresh replaces with a new one each time it is used. Each list or member
 * operation takes a per-request Ctx and records in it which lists, items and users' invitations
 * changed. dispatch is then called with that same Ctx and sends the recorded signals to the users
 * concerned, skipping the session that made the change.
 */
package com.cynoro.stub

import com.cynoro.client.core.model.OrderingKeyGenerator
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Role
import com.cynoro.client.core.network.auth.AuthTokens
import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.InviteRequestBody
import com.cynoro.client.core.network.dto.InviteResponseBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.MeResponseBody
import com.cynoro.client.core.network.dto.MemberResponseBody
import com.cynoro.client.core.network.dto.PasswordResetConfirmBody
import com.cynoro.client.core.network.dto.PreferencesResponseBody
import com.cynoro.client.core.network.dto.RegisterRequestBody
import com.cynoro.client.core.network.dto.RepeatResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import io.ktor.http.HttpStatusCode
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A refusal, answered as `{code, message}` with [status]. */
internal class ApiException(val status: HttpStatusCode, val code: String, message: String) : RuntimeException(message)

internal fun refuse(status: HttpStatusCode, code: String, message: String): Nothing = throw ApiException(status, code, message)
internal fun invalidRequest(message: String): Nothing = refuse(HttpStatusCode.BadRequest, "VALIDATION_ERROR", message)
internal fun serverNow(): Instant = Clock.System.now()

/** The stamp of an edit the server makes itself: whole seconds, like the `Date` header that clients set their
 * clocks by, so a client's edit right after it does not count as older. */
internal fun serverStamp(): Instant = Instant.fromEpochSeconds(serverNow().epochSeconds)
internal fun newId(): String = UUID.randomUUID().toString()

private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

internal class User(val id: String, val email: String, var displayName: String, var password: String) {
    var verified = false
    var avatar: ByteArray? = null
    var avatarType = "application/octet-stream"
    var avatarVersion: Long? = null
    var avatarUploads = 0L
    var prefs = PreferencesResponseBody(urgencyBalance = 50, urgencyLookAheadDays = 14)
}

internal class TodoList(
    val id: String, val ownerId: String, var name: String, var emojiIcon: String,
    var colour: String, var pictogram: String?, var updatedAt: Instant,
)

internal class Member(val id: String, val listId: String, val userId: String, var role: Role, var orderingKey: String, var showOnHome: Boolean = true)

internal class Invite(val id: String, val listId: String, val email: String, val role: Role, val inviterId: String, val expiresAt: Instant)

internal class Item(val id: String, var listId: String, val createdAt: Instant) {
    var title = ""
    var description: String? = null
    var dueDate: LocalDate? = null
    var dueTime: LocalTime? = null
    var priority: Priority? = null
    var assigneeIds = listOf<String>()
    var reminderOffset = ReminderOffset.AT_DUE_TIME
    var orderingKey = ""
    var repeat: RepeatResponseBody? = null
    var revealDate: LocalDate? = null
    var archivedAt: Instant? = null
    var publicLinkToken: String? = null
    var updatedAt = createdAt
    /** The archived item whose archiving made this next occurrence, and whether it was edited since. */
    var spawnedBy: String? = null
    var editedSinceSpawn = false
    /** Per field, the time of the last write that won (last-writer-wins). */
    val changedAt = HashMap<String, Instant>()
}

internal class Sub(val id: String, val todoItemId: String, var title: String, var orderingKey: String, val createdAt: Instant) {
    var done = false
    var updatedAt = createdAt
    val changedAt = HashMap<String, Instant>()
}

internal class Attachment(
    val id: String, val todoItemId: String, val fileName: String, val contentType: String,
    val bytes: ByteArray, val ownerId: String, val createdAt: Instant,
)

internal class Upload(val fileName: String, val contentType: String?, val bytes: ByteArray)

private class Session(val userId: String, val sid: String)

/** The caller of one request (user and session), and the live signals its changes call for. */
internal class Ctx(val user: User, val sid: String, val baseUrl: String) {
    val changedItems = LinkedHashMap<String, MutableSet<String>>()
    val listsChangedFor = HashSet<String>()
    val invitesChangedFor = HashSet<String>()

    fun itemChanged(listId: String, itemId: String?) {
        changedItems.getOrPut(listId) { mutableSetOf() }.apply { if (itemId != null) add(itemId) }
    }
}

/**
 * All data, in memory, and the rules of accounts, lists, members and invitations (items, subitems and
 * attachments are in Items.kt, sync in Sync.kt). Callers hold the store's monitor while they use it.
 */
internal class Store(private val jwt: Jwt, private val mail: Mail, val quotaBytes: Long) {
    val users = LinkedHashMap<String, User>()
    val lists = LinkedHashMap<String, TodoList>()
    val members = ArrayList<Member>()
    val invites = ArrayList<Invite>()
    val items = LinkedHashMap<String, Item>()
    val subs = LinkedHashMap<String, Sub>()
    val attachments = LinkedHashMap<String, Attachment>()
    private val refreshTokens = HashMap<String, Session>()
    private val verifyTokens = HashMap<String, Pair<String, Instant>>()
    private val resetCodes = HashMap<String, Pair<String, Instant>>()

    fun userByEmail(email: String): User? = email.trim().lowercase().let { e -> users.values.find { it.email == e } }

    // ─── Accounts ───

    fun register(b: RegisterRequestBody, baseUrl: String) {
        val email = b.email.trim().lowercase()
        if (!emailPattern.matches(email)) invalidRequest("Enter a valid e-mail address.")
        if (b.password.length < 8) invalidRequest("The password needs at least 8 characters.")
        if (b.displayName.isBlank()) invalidRequest("Enter your name.")
        if (userByEmail(email) != null) {
            refuse(HttpStatusCode.Conflict, "EMAIL_ALREADY_REGISTERED", "This e-mail address is already registered.")
        }
        val user = User(newId(), email, b.displayName.trim(), Passwords.hash(b.password))
        users[user.id] = user
        sendVerification(user, baseUrl)
    }

    private fun sendVerification(user: User, baseUrl: String) {
        val token = randomToken()
        verifyTokens[token] = user.id to serverNow() + 24.hours
        mail.send(user.email, "verify $baseUrl/auth/verify?token=$token")
    }

    /** Marks the account of [token] verified; false when the token is unknown or expired. */
    fun verify(token: String): Boolean {
        val (userId, expires) = verifyTokens[token] ?: return false
        val user = users[userId]?.takeIf { expires > serverNow() } ?: return false
        user.verified = true
        return true
    }

    fun resendVerification(email: String, password: String, baseUrl: String) {
        val user = checkedUser(email, password, HttpStatusCode.Unauthorized)
        if (!user.verified) sendVerification(user, baseUrl)
    }

    private fun checkedUser(email: String, password: String, status: HttpStatusCode): User =
        userByEmail(email)?.takeIf { Passwords.matches(password, it.password) }
            ?: refuse(status, "INVALID_CREDENTIALS", "Incorrect email or password.")

    fun login(email: String, password: String): AuthTokens {
        val user = checkedUser(email, password, HttpStatusCode.Unauthorized)
        if (!user.verified) refuse(HttpStatusCode.Forbidden, "ACCOUNT_NOT_VERIFIED", "Please confirm your e-mail address first.")
        return startSession(user.id, newId())
    }

    private fun startSession(userId: String, sid: String): AuthTokens {
        val refresh = randomToken(32)
        refreshTokens[refresh] = Session(userId, sid)
        return AuthTokens(jwt.issue(userId, sid), refresh)
    }

    /** A new pair for a valid refresh token, which is used up (rotation). */
    fun refresh(token: String): AuthTokens {
        val session = refreshTokens.remove(token)?.takeIf { it.userId in users }
            ?: refuse(HttpStatusCode.Unauthorized, "INVALID_REFRESH_TOKEN", "Your session has ended. Please log in again.")
        return startSession(session.userId, session.sid)
    }

    fun logout(token: String) {
        refreshTokens.remove(token)
    }

    /** The user and session of a valid access token. */
    fun session(accessToken: String): Pair<User, String>? {
        val (userId, sid) = jwt.verify(accessToken) ?: return null
        return users[userId]?.let { it to sid }
    }

    fun requestPasswordReset(email: String) {
        val user = userByEmail(email) ?: return
        val code = randomCode()
        resetCodes[user.id] = code to serverNow() + 15.minutes
        mail.send(user.email, "password reset code $code")
    }

    fun confirmPasswordReset(b: PasswordResetConfirmBody): AuthTokens {
        val user = userByEmail(b.email)
        val entry = user?.let { resetCodes[it.id] }
        if (user == null || entry == null || entry.first != b.code.trim() || entry.second < serverNow()) {
            refuse(HttpStatusCode.BadRequest, "INVALID_RESET_CODE", "The code is wrong or has expired.")
        }
        if (b.newPassword.length < 8) invalidRequest("The password needs at least 8 characters.")
        resetCodes.remove(user.id)
        user.password = Passwords.hash(b.newPassword)
        user.verified = true
        return startSession(user.id, newId())
    }

    fun me(user: User) = MeResponseBody(user.id, user.email, user.displayName, user.avatarVersion, unpaid)

    /** Deletes the caller's account; a wrong password is refused with 403. */
    fun deleteAccount(ctx: Ctx, password: String) {
        val user = ctx.user
        if (!Passwords.matches(password, user.password)) {
            refuse(HttpStatusCode.Forbidden, "INVALID_CREDENTIALS", "That password isn't right.")
        }
        for (m in members.filter { it.userId == user.id }) {
            val others = membersOf(m.listId).filter { it !== m }
            if (others.isEmpty()) {
                deleteListData(ctx, m.listId)
            } else {
                if (isLastAdmin(m)) others.first().role = Role.ADMIN
                dropMember(ctx, m)
            }
        }
        attachments.values.removeAll { it.ownerId == user.id && items[it.todoItemId] == null }
        refreshTokens.values.removeAll { it.userId == user.id }
        users.remove(user.id)
    }

    fun updatePreferences(user: User, b: UpdatePreferencesRequestBody): PreferencesResponseBody {
        val p = user.prefs
        user.prefs = PreferencesResponseBody(
            urgencyBalance = b.urgencyBalance ?: p.urgencyBalance,
            urgencyLookAheadDays = b.urgencyLookAheadDays ?: p.urgencyLookAheadDays,
            defaultReminderOffset = b.defaultReminderOffset ?: p.defaultReminderOffset,
            tourSeen = b.tourSeen ?: p.tourSeen,
        )
        return user.prefs
    }

    fun setAvatar(ctx: Ctx, upload: Upload) {
        if (upload.bytes.size > 5 * 1024 * 1024) refuse(HttpStatusCode.PayloadTooLarge, "AVATAR_TOO_LARGE", "The photo is larger than 5 MB.")
        val type = imageType(upload.bytes)
            ?: refuse(HttpStatusCode.UnsupportedMediaType, "UNSUPPORTED_IMAGE_TYPE", "Use a PNG, JPEG, GIF or WebP photo.")
        ctx.user.avatar = upload.bytes
        ctx.user.avatarType = type
        ctx.user.avatarVersion = ++ctx.user.avatarUploads
        avatarChanged(ctx)
    }

    fun deleteAvatar(ctx: Ctx) {
        ctx.user.avatar = null
        ctx.user.avatarVersion = null
        avatarChanged(ctx)
    }

    /** Members and assignees show the avatar version, so every list of the user changes. */
    private fun avatarChanged(ctx: Ctx) {
        for (m in members.filter { it.userId == ctx.user.id }) {
            ctx.listsChangedFor += membersOf(m.listId).map { it.userId }
            ctx.itemChanged(m.listId, null)
        }
    }

    /** The avatar of [userId] if the caller may see it (self or a shared list). */
    fun avatarFor(ctx: Ctx, userId: String): User {
        val user = users[userId]?.takeIf { it.avatar != null }
        val visible = user != null && (userId == ctx.user.id ||
            members.any { it.userId == ctx.user.id && member(it.listId, userId) != null })
        if (!visible) refuse(HttpStatusCode.NotFound, "AVATAR_NOT_FOUND", "No avatar.")
        return user!!
    }

    private fun imageType(bytes: ByteArray): String? {
        fun starts(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
        return when {
            starts(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            starts(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            starts(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            bytes.size >= 12 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
                String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
            else -> null
        }
    }

    // ─── Lists and memberships ───

    fun member(listId: String, userId: String): Member? = members.find { it.listId == listId && it.userId == userId }
    fun membersOf(listId: String): List<Member> = members.filter { it.listId == listId }

    /** The caller's membership of [listId]; 404 LIST_NOT_FOUND when there is none. */
    fun membership(ctx: Ctx, listId: String): Member =
        member(listId, ctx.user.id) ?: refuse(HttpStatusCode.NotFound, "LIST_NOT_FOUND", "This list doesn't exist or you aren't a member.")

    private fun requireAdmin(m: Member) {
        if (!m.role.hasAdminRights) refuse(HttpStatusCode.Forbidden, "FORBIDDEN", "Only the list's admins can do this.")
    }

    private fun isLastAdmin(m: Member) = m.role.hasAdminRights && membersOf(m.listId).none { it !== m && it.role.hasAdminRights }

    private fun nextMemberKey(userId: String) =
        OrderingKeyGenerator.next(members.filter { it.userId == userId }.maxOfOrNull { it.orderingKey })

    fun listBody(m: Member): ListResponseBody {
        val l = lists.getValue(m.listId)
        return ListResponseBody(
            id = l.id, name = l.name, emojiIcon = l.emojiIcon, colour = l.colour, membershipId = m.id, role = m.role,
            orderingKey = m.orderingKey, updatedAt = l.updatedAt, memberCount = membersOf(l.id).size,
            showOnHome = m.showOnHome, ownerName = users[l.ownerId]?.displayName, pictogram = l.pictogram,
        )
    }

    fun myLists(user: User): List<ListResponseBody> =
        members.filter { it.userId == user.id }.sortedWith(compareBy({ it.orderingKey }, { it.id })).map(::listBody)

    fun createList(ctx: Ctx, b: CreateListRequestBody): ListResponseBody {
        if (b.name.isBlank()) invalidRequest("Enter a name for the list.")
        if (lists.values.count { it.ownerId == ctx.user.id } >= FREE_OWNED_LISTS) {
            refuse(HttpStatusCode.PaymentRequired, "PREMIUM_REQUIRED", "The free plan includes up to $FREE_OWNED_LISTS lists of your own.")
        }
        val list = TodoList(newId(), ctx.user.id, b.name.trim(), b.emojiIcon, b.colour ?: "indigo", b.pictogram, serverNow())
        val m = Member(newId(), list.id, ctx.user.id, Role.OWNER, nextMemberKey(ctx.user.id), b.showOnHome)
        lists[list.id] = list
        members += m
        ctx.listsChangedFor += ctx.user.id
        return listBody(m)
    }

    /** Name, icon, colour and pictogram are the list's (admins only); key and showOnHome are the caller's. */
    fun updateList(ctx: Ctx, listId: String, b: UpdateListRequestBody): ListResponseBody {
        val m = membership(ctx, listId)
        val list = lists.getValue(listId)
        if (b.name != null || b.emojiIcon != null || b.colour != null || b.pictogram != null) {
            requireAdmin(m)
            if (b.name?.isBlank() == true) invalidRequest("Enter a name for the list.")
            b.name?.let { list.name = it.trim() }
            b.emojiIcon?.let { list.emojiIcon = it }
            b.colour?.let { list.colour = it }
            b.pictogram?.let { list.pictogram = it }
            list.updatedAt = serverNow()
            ctx.listsChangedFor += membersOf(listId).map { it.userId }
        }
        b.orderingKey?.let { m.orderingKey = it }
        b.showOnHome?.let { m.showOnHome = it }
        ctx.listsChangedFor += ctx.user.id
        return listBody(m)
    }

    fun deleteList(ctx: Ctx, listId: String) {
        requireAdmin(membership(ctx, listId))
        deleteListData(ctx, listId)
    }

    private fun deleteListData(ctx: Ctx, listId: String) {
        ctx.listsChangedFor += membersOf(listId).map { it.userId }
        invites.filter { it.listId == listId }.forEach { i -> userByEmail(i.email)?.let { ctx.invitesChangedFor += it.id } }
        invites.removeAll { it.listId == listId }
        members.removeAll { it.listId == listId }
        items.values.filter { it.listId == listId }.forEach { removeItemData(it) }
        lists.remove(listId)
    }

    fun removeItemData(item: Item) {
        items.remove(item.id)
        subs.values.removeAll { it.todoItemId == item.id }
        attachments.values.removeAll { it.todoItemId == item.id }
    }

    // ─── Members and invitations ───

    fun memberBody(m: Member): MemberResponseBody {
        val u = users.getValue(m.userId)
        return MemberResponseBody(u.id, u.displayName, u.email, m.role, u.avatarVersion)
    }

    fun memberList(ctx: Ctx, listId: String): List<MemberResponseBody> {
        membership(ctx, listId)
        return membersOf(listId).map(::memberBody)
    }

    private fun target(listId: String, userId: String) =
        member(listId, userId) ?: refuse(HttpStatusCode.NotFound, "MEMBER_NOT_FOUND", "This person isn't a member of the list.")

    private fun lastAdmin(): Nothing = refuse(HttpStatusCode.Conflict, "LAST_ADMIN_REQUIRED", "A list needs at least one admin.")

    fun changeRole(ctx: Ctx, listId: String, userId: String, role: Role): MemberResponseBody {
        requireAdmin(membership(ctx, listId))
        val t = target(listId, userId)
        if (role !in Role.assignable) invalidRequest("Only EDITOR or ADMIN can be given.")
        if (t.role == Role.OWNER) refuse(HttpStatusCode.Forbidden, "FORBIDDEN", "The owner's role can't be changed.")
        if (!role.hasAdminRights && isLastAdmin(t)) lastAdmin()
        t.role = role
        ctx.listsChangedFor += membersOf(listId).map { it.userId }
        return memberBody(t)
    }

    /** Removes a member (admins), or leaves the list when [userId] is the caller. */
    fun removeMember(ctx: Ctx, listId: String, userId: String) {
        val me = membership(ctx, listId)
        val t = if (userId == ctx.user.id) me else target(listId, userId).also {
            requireAdmin(me)
            if (it.role == Role.OWNER) refuse(HttpStatusCode.Forbidden, "FORBIDDEN", "The owner can't be removed.")
        }
        if (isLastAdmin(t)) lastAdmin()
        dropMember(ctx, t)
    }

    private fun dropMember(ctx: Ctx, m: Member) {
        ctx.listsChangedFor += membersOf(m.listId).map { it.userId }
        members.remove(m)
        for (item in items.values.filter { it.listId == m.listId && m.userId in it.assigneeIds }) {
            item.assigneeIds -= m.userId
            item.updatedAt = serverNow()
            ctx.itemChanged(m.listId, item.id)
        }
    }

    fun inviteBody(i: Invite): InviteResponseBody {
        val l = lists.getValue(i.listId)
        return InviteResponseBody(i.id, l.id, l.name, l.emojiIcon, i.email, i.role, users[i.inviterId]?.displayName, i.expiresAt)
    }

    private fun pendingInvites() = invites.filter { it.expiresAt > serverNow() }

    fun invite(ctx: Ctx, listId: String, b: InviteRequestBody): InviteResponseBody {
        requireAdmin(membership(ctx, listId))
        val email = b.email.trim().lowercase()
        if (!emailPattern.matches(email)) invalidRequest("Enter a valid e-mail address.")
        if (b.role !in Role.assignable) invalidRequest("Only EDITOR or ADMIN can be given.")
        if (membersOf(listId).any { users[it.userId]?.email == email }) {
            refuse(HttpStatusCode.Conflict, "ALREADY_A_MEMBER", "This person is already a member of the list.")
        }
        invites.removeAll { it.expiresAt <= serverNow() && it.listId == listId && it.email == email }
        if (invites.any { it.listId == listId && it.email == email }) {
            refuse(HttpStatusCode.Conflict, "ALREADY_INVITED", "This person has already been invited.")
        }
        val invite = Invite(newId(), listId, email, b.role, ctx.user.id, serverNow() + 7.days)
        invites += invite
        mail.send(email, "${ctx.user.displayName} invited you to the list \"${lists.getValue(listId).name}\"; " +
            "sign in to Cynoro (${ctx.baseUrl}) to accept")
        userByEmail(email)?.let { ctx.invitesChangedFor += it.id }
        return inviteBody(invite)
    }

    fun listInvites(ctx: Ctx, listId: String): List<InviteResponseBody> {
        membership(ctx, listId)
        return pendingInvites().filter { it.listId == listId }.map(::inviteBody)
    }

    fun revokeInvite(ctx: Ctx, listId: String, inviteId: String) {
        requireAdmin(membership(ctx, listId))
        val invite = invites.find { it.id == inviteId && it.listId == listId }
            ?: refuse(HttpStatusCode.NotFound, "INVITE_NOT_FOUND", "This invitation doesn't exist anymore.")
        invites.remove(invite)
        userByEmail(invite.email)?.let { ctx.invitesChangedFor += it.id }
    }

    fun myInvites(user: User): List<InviteResponseBody> = pendingInvites().filter { it.email == user.email }.map(::inviteBody)

    private fun myInvite(ctx: Ctx, id: String) = pendingInvites().find { it.id == id && it.email == ctx.user.email }
        ?: refuse(HttpStatusCode.NotFound, "INVITE_NOT_FOUND", "This invitation doesn't exist anymore.")

    fun acceptInvite(ctx: Ctx, id: String): ListResponseBody {
        val invite = myInvite(ctx, id)
        invites.remove(invite)
        val m = member(invite.listId, ctx.user.id)
            ?: Member(newId(), invite.listId, ctx.user.id, invite.role, nextMemberKey(ctx.user.id)).also { members += it }
        ctx.listsChangedFor += membersOf(invite.listId).map { it.userId }
        ctx.invitesChangedFor += ctx.user.id
        return listBody(m)
    }

    fun declineInvite(ctx: Ctx, id: String) {
        invites.remove(myInvite(ctx, id))
        ctx.invitesChangedFor += ctx.user.id
    }

    /** Sends the live signals [ctx] collected, to everyone concerned but the session that made the change. */
    fun dispatch(ctx: Ctx, events: Events) {
        for ((listId, itemIds) in ctx.changedItems) {
            val data = buildJsonObject {
                put("listId", listId)
                if (itemIds.size == 1) put("todoItemId", itemIds.first())
            }.toString()
            events.send(membersOf(listId).map { it.userId }, ctx.sid, "list-changed", data)
        }
        events.send(ctx.listsChangedFor, ctx.sid, "lists-changed", "{}")
        events.send(ctx.invitesChangedFor, ctx.sid, "invites-changed", "{}")
    }
}
