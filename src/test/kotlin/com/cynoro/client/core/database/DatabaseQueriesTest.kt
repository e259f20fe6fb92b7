/*
 * Exercises the generated SQLDelight queries against an in-memory SQLite database, inserting rows
 * through the same query objects it then reads back. addList writes a list row plus one membership
 * row for a user, and most tests build on it. The tests cover the membership join and its
 * ordering, sweeps of lists and hashes that lose their parent, upserts that keep one row per key,
 * per-field subitem updates and clearAllTables. The database is an instance field, so under
 * JUnit's default per-method lifecycle each test starts from empty tables.
 */
package com.cynoro.client.core.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.cynoro.client.core.model.Role
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant

class DatabaseQueriesTest {
    /**
     * Fixed timestamp used for every updatedAt, createdAt and expiresAt, so expected entities
     * compare equal to what is read back.
     */
    private val at = Instant.parse("2026-03-10T10:00:00Z")

    /** A fresh in-memory database, created by the schema and wired by the app's own factory. */
    private val db = createCynoroDatabase(
        JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), CynoroDatabase.Schema)
    )

    /**
     * Writes a list and the given user's membership of it. The membership id is derived from both
     * ids (l1 with u1 gives m-l1-u1), so a call for a second user adds a separate membership
     * instead of replacing one.
     */
    private fun addList(id: String, userId: String, orderingKey: String, showOnHome: Boolean = true) {
        db.listsQueries.insertOrReplace(
            id = id, name = "List $id", emojiIcon = "🛒", updatedAt = at, colour = "teal",
            memberCount = 2, frozen = false, ownerName = "Ann", pictogram = null,
        )
        db.membershipsQueries.insertOrReplace(
            id = "m-$id-$userId", userId = userId, listId = id, role = Role.ADMIN,
            orderingKey = orderingKey, updatedAt = at, showOnHome = showOnHome,
        )
    }

    @Test
    fun selectListsForUserJoinsEachListWithThatUsersMembershipInOrder() {
        // Inserted out of key order and with showOnHome off, so the result order must come from
        // orderingKey and the flag from the membership row.
        addList("l2", "u1", orderingKey = "b", showOnHome = false)
        addList("l1", "u1", orderingKey = "a")
        // Belongs to another user and shares l1's key; it must not appear in u1's result.
        addList("l3", "u2", orderingKey = "a")

        val rows = db.membershipsQueries.selectListsForUser("u1").executeAsList()

        assertEquals(listOf("l1", "l2"), rows.map { it.id })
        // The full-row check shows that each joined row carries list columns (name, colour,
        // ownerName) together with membership columns (role, orderingKey, showOnHome).
        assertEquals(
            SelectListsForUser(
                id = "l2", name = "List l2", emojiIcon = "🛒", pictogram = null, colour = "teal",
                memberCount = 2, showOnHome = false, frozen = false, ownerName = "Ann",
                role = Role.ADMIN, orderingKey = "b", updatedAt = at,
            ),
            rows[1],
        )
    }

    @Test
    fun listsLeftWithoutMembershipAreSwept() {
        addList("l1", "u1", orderingKey = "a")
        addList("l2", "u1", orderingKey = "b")
        // Removing l1's only membership leaves it for deleteWithoutMembership to sweep; l2 keeps
        // its membership and survives.
        db.membershipsQueries.deleteForList("l1")
        db.listsQueries.deleteWithoutMembership()
        // The hash is written after l1 is gone, so deleteWithoutList must remove it because no
        // list row matches.
        db.listItemsHashesQueries.upsert("l1", "h1")
        db.listItemsHashesQueries.deleteWithoutList()

        assertEquals(listOf("l2"), db.membershipsQueries.selectListsForUser("u1").executeAsList().map { it.id })
        assertTrue(db.listItemsHashesQueries.selectAll().executeAsList().isEmpty())
    }

    @Test
    fun listItemsHashesKeepOneHashPerList() {
        addList("l1", "u1", orderingKey = "a")
        db.listItemsHashesQueries.upsert("l1", "old")
        // The second upsert for the same list replaces the hash rather than adding a row.
        db.listItemsHashesQueries.upsert("l1", "new")

        assertEquals(listOf(ListItemsHashEntity("l1", "new")), db.listItemsHashesQueries.selectAll().executeAsList())
        db.listItemsHashesQueries.deleteForList("l1")
        assertTrue(db.listItemsHashesQueries.selectAll().executeAsList().isEmpty())
    }

    @Test
    fun attachmentsAreReadBackForTheirItem() {
        val attachment = AttachmentEntity("a1", "t1", "plan.pdf", "application/pdf", 1234, at)
        with(attachment) {
            // Positional arguments follow the entity's field order, so the inserted row equals the
            // entity and the whole object can be compared.
            db.attachmentsQueries.insertOrReplace(id, todoItemId, fileName, contentType, sizeBytes, createdAt)
        }

        assertEquals(listOf(attachment), db.attachmentsQueries.selectForTodoItem("t1").executeAsList())
        // No cached item t1: the attachment is an orphan.
        db.attachmentsQueries.deleteWithoutTodoItem()
        assertTrue(db.attachmentsQueries.selectForTodoItem("t1").executeAsList().isEmpty())
    }

    @Test
    fun invitationsAreReadBack() {
        // inviterName is null here, which checks that a null column round-trips.
        val invitation = InvitationEntity("i1", "l1", "Groceries", "🛒", "bo@example.org", Role.EDITOR, null, at)
        with(invitation) {
            db.invitationsQueries.insert(id, listId, listName, listEmojiIcon, email, role, inviterName, expiresAt)
        }

        assertEquals(listOf(invitation), db.invitationsQueries.selectAll().executeAsList())
        db.invitationsQueries.deleteById("i1")
        assertTrue(db.invitationsQueries.selectAll().executeAsList().isEmpty())
    }

    @Test
    fun settingsAreReadBackByKey() {
        db.settingsQueries.upsert(key = "appearance", value_ = "DARK")
        // The second upsert on the same key overwrites the first, leaving a single row.
        db.settingsQueries.upsert(key = "appearance", value_ = "LIGHT")

        assertEquals("LIGHT", db.settingsQueries.selectByKey("appearance").executeAsOneOrNull())
        assertEquals(listOf(SettingEntity("appearance", "LIGHT")), db.settingsQueries.selectAll().executeAsList())
        db.settingsQueries.deleteByKey("appearance")
        assertNull(db.settingsQueries.selectByKey("appearance").executeAsOneOrNull())
    }

    @Test
    fun subitemsAreReadBackInOrderAndUpdatedByField() {
        // s2 is inserted first with key b, and the updates later move s1 to key c. The expected
        // order, s2 then s1, therefore shows that selectForTodoItem sorts by orderingKey rather
        // than by insertion.
        db.subitemsQueries.insertOrReplace("s2", "t1", "Milk", false, "b", at, at)
        db.subitemsQueries.insertOrReplace("s1", "t1", "Bread", false, "a", at, at)
        // Named arguments keep the binding clear, since these update queries take the new value
        // before the id.
        db.subitemsQueries.updateDone(done = true, id = "s2")
        db.subitemsQueries.updateTitle(title = "Oat milk", id = "s2")
        db.subitemsQueries.updateOrderingKey("c", "s1")

        assertEquals(
            listOf(SubitemEntity("s2", "t1", "Oat milk", true, "b", at, at), SubitemEntity("s1", "t1", "Bread", false, "c", at, at)),
            db.subitemsQueries.selectForTodoItem("t1").executeAsList(),
        )
        assertEquals("t1", db.subitemsQueries.selectById("s1").executeAsOne().todoItemId)
        assertEquals("c", db.subitemsQueries.maxOrderingKeyForTodoItem("t1").executeAsOne().maxKey)
        // An item with no subitems still yields one row, with a null maxKey, so executeAsOne does
        // not fail.
        assertNull(db.subitemsQueries.maxOrderingKeyForTodoItem("t9").executeAsOne().maxKey)
        db.subitemsQueries.deleteAllForTodoItem("t1")
        assertTrue(db.subitemsQueries.selectForTodoItem("t1").executeAsList().isEmpty())
    }

    @Test
    fun clearAllTablesEmptiesEveryTable() {
        addList("l1", "u1", orderingKey = "a")
        db.settingsQueries.upsert("k", "v")
        // Rows sit in three unrelated tables, so the checks show the clear is not limited to one
        // table.
        db.subitemsQueries.insertOrReplace("s1", "t1", "Bread", false, "a", at, at)

        db.clearAllTables()

        assertTrue(db.membershipsQueries.selectListsForUser("u1").executeAsList().isEmpty())
        assertTrue(db.settingsQueries.selectAll().executeAsList().isEmpty())
        assertTrue(db.subitemsQueries.selectForTodoItem("t1").executeAsList().isEmpty())
    }
}
