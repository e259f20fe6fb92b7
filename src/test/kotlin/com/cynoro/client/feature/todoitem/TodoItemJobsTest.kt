/*
 * Tests the item screens' view models (quick create, view and edit), each built by Koin with the
 * qualifier or route it is given here, against the stub server. withItemScreens runs each test on
 * a client from withClient that has the item feature module and RecordingFiles bound as
 * AttachmentFiles. The test body runs inside ItemScreens, which keeps the state of every view
 * model it opens collected and clears them all when the test ends. ItemScreens also creates lists,
 * items and subitems through the repositories and reads the server's items for a list, so tests
 * check both the UI state and what was stored. Saves finish asynchronously, so most checks poll
 * with eventually.
 */
package com.cynoro.client.feature.todoitem

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.TestClient
import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.serverItems
import com.cynoro.client.core.data.withClient
import com.cynoro.client.core.model.Attachment
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Schedule
import com.cynoro.client.core.model.Subitem
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.feature.todoitem.edit.TodoItemEditViewModel
import com.cynoro.client.feature.todoitem.edit.repeatPresets
import com.cynoro.client.feature.todoitem.panel.PanelItem
import com.cynoro.client.feature.todoitem.panel.TodoItemPanelState
import com.cynoro.client.feature.todoitem.view.TodoItemViewViewModel
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/** One test per item job, through the item view models as Koin creates them, against the stub server. */
class TodoItemJobsTest {

    @Test
    fun quickCreateMakesAnItemWithItsSubitems() = withItemScreens {
        val home = newList("Home")
        // The sheet is the edit view model built under QuickCreateQualifier for the list, so no
        // item exists until it is submitted.
        val sheet = quickCreate(home)

        sheet.onTitleChange("Brunch")
        sheet.onAddSubitem("Eggs")
        sheet.onAddSubitem("Oat milk")
        sheet.onSubmit()

        // Once saved is set, the server is polled until the new item shows up.
        eventually(read = { sheet.uiState.value }) { it.saved }
        val created = eventually(read = { serverItems(home) }) { it.size == 1 }.single()
        assertEquals("Brunch", created.title)
        // The subitems keep the order in which they were added.
        assertEquals(listOf("Eggs", "Oat milk"), subitemsOf(home, TodoItemId(created.id)).map { it.title })
    }

    @Test
    fun createAndContinueClearsTheFormForTheNextItem() = withItemScreens {
        val home = newList("Home")
        val sheet = quickCreate(home)

        sheet.onTitleChange("Milk")
        // Submit-and-continue keeps the form open: it clears the title and counts the new item
        // instead of setting saved.
        sheet.onSubmitAndContinue()
        val cleared = eventually(read = { sheet.uiState.value }) { it.createdCount == 1 }
        assertEquals("", cleared.title)
        assertFalse(cleared.saved)
        sheet.onTitleChange("Bread")
        sheet.onSubmitAndContinue()

        eventually(read = { sheet.uiState.value }) { it.createdCount == 2 }
        // Compared as a set, since the order of the server's items is not part of this check.
        eventually<Set<String>>(read = { serverItems(home).map { it.title }.toSet() }) { it == setOf("Milk", "Bread") }
    }

    @Test
    fun itemIsViewedWithItsDetailsAndSubitems() = withItemScreens {
        val home = newList("Home")
        // The description is markdown source text, and the view is expected to return it
        // unchanged.
        val id = newItem(home, TodoItemDraft("Brunch", description = "For **Sunday**", priority = Priority.HIGH), "Eggs")

        val view = view(home, id)

        // The test waits until both the item and its subitems are in the state.
        val state = eventually(read = { view.uiState.value }) { it.item != null && it.subitems.isNotEmpty() }
        assertEquals("Brunch", state.item?.title)
        assertEquals("For **Sunday**", state.item?.description)
        assertEquals(Priority.HIGH, state.item?.priority)
        assertEquals(listOf("Eggs"), state.subitems.map { it.title })
        assertEquals("Home", state.list?.name)
        // The user's own list gives an editable view.
        assertFalse(state.isReadOnly)
    }

    @Test
    fun subitemIsTicked() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Brunch"), "Eggs")
        val view = view(home, id)
        val eggs = eventually(read = { view.uiState.value.subitems }) { it.isNotEmpty() }.single()

        // The tick must show first in the screen's state and then in the server's subitems, which
        // subitemsOf refreshes on every poll.
        view.onToggleSubitem(eggs)

        eventually(read = { view.uiState.value.subitems }) { it.single().done }
        eventually<List<Subitem>>(read = { subitemsOf(home, id) }) { it.single().done }
    }

    @Test
    fun titleAndDescriptionAreEditedAndSaved() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Brunch"))

        // editAndSave applies the changes once the form has loaded, submits, and returns the
        // server's copy of the list's only item.
        val saved = editAndSave(home, id) {
            onTitleChange("Sunday brunch")
            onDescriptionChange("Eggs and *toast*")
        }

        assertEquals("Sunday brunch", saved.title)
        assertEquals("Eggs and *toast*", saved.description)
    }

    @Test
    fun dueDateAndTimeAreEditedAndSaved() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Dentist"))

        val saved = editAndSave(home, id) {
            // A due date and a time on that date are set together.
            onDueDateChange(LocalDate(2030, 5, 14))
            onDueTimeChange(LocalTime(9, 30))
        }

        assertEquals(LocalDate(2030, 5, 14), saved.dueDate)
        assertEquals(LocalTime(9, 30), saved.dueTime)
    }

    @Test
    fun priorityIsEditedAndSaved() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Taxes"))

        val saved = editAndSave(home, id) { onPriorityChange(Priority.HIGH) }

        assertEquals(Priority.HIGH, saved.priority)
    }

    @Test
    fun assigneesAreEditedAndSaved() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Taxes"))
        // The current user's id is read after a profile refresh, so the profile is there to read,
        // and it becomes the only assignee.
        val me = get<ProfileRepository>().let {
            it.refresh().getOrThrow()
            it.observeProfile().first { p -> p != null }!!.userId
        }

        val saved = editAndSave(home, id) {
            // The test waits for the list's members before choosing an assignee.
            eventually(read = { uiState.value.members }) { it.isNotEmpty() }
            onAssigneesChange(setOf(me))
        }

        // Saved assignees carry the plain id string, which is compared with me.value.
        assertEquals(listOf(me.value), saved.assignees.map { it.userId })
    }

    @Test
    fun reminderIsEditedAndSaved() = withItemScreens {
        val home = newList("Home")
        // The item gets both a due date and a due time, for the reminder offset to be set against.
        val id = newItem(home, TodoItemDraft("Dentist", dueDate = LocalDate(2030, 5, 14), dueTime = LocalTime(9, 30)))

        val saved = editAndSave(home, id) { onReminderOffsetChange(ReminderOffset.HOURS_1) }

        assertEquals(ReminderOffset.HOURS_1, saved.reminderOffset)
    }

    @Test
    fun repeatIsChosenFromThePresetsAndSaved() = withItemScreens {
        val home = newList("Home")
        val due = LocalDate(2030, 5, 14)
        val id = newItem(home, TodoItemDraft("Bins", dueDate = due))

        val saved = editAndSave(home, id) {
            // The schedule is switched to FLOATING first; the saved repeat below shows that
            // applying the preset kept it.
            onRepeatChange(uiState.value.repeatSettings.copy(schedule = Schedule.FLOATING))
            // "Every 2 weeks", as its chip applies it.
            val everyTwoWeeks = repeatPresets(due)[3]
            // The preset's rule is applied to the current settings, leaving the FLOATING schedule
            // in place as the assertions check.
            onRepeatChange(uiState.value.repeatSettings.withRuleOf(everyTwoWeeks))
        }

        val repeat = assertNotNull(saved.repeat)
        assertEquals(2, repeat.intervalCount)
        assertEquals(IntervalUnit.WEEKS, repeat.intervalUnit)
        assertEquals(Schedule.FLOATING, repeat.schedule)
    }

    @Test
    fun subitemsAreEditedAndSaved() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Brunch"), "Eggs", "Toast")

        editAndSave(home, id) {
            // The two loaded subitems, in the order they were created.
            val (eggs, toast) = eventually(read = { uiState.value.subitems }) { it.size == 2 }
            onAddSubitem("Coffee")
            onRenameSubitem(eggs.id, "Scrambled eggs")
            onDeleteSubitem(toast.id)
            // The add, the rename and the delete must all show in the form before the save.
            eventually<List<String>>(read = { uiState.value.subitems.map { it.title } }) { it == listOf("Scrambled eggs", "Coffee") }
        }

        // After the save, the server's subitems match the form: the renamed one first, the new one
        // after it, and the deleted one gone.
        eventually<List<String>>(read = { subitemsOf(home, id).map { it.title } }) {
            it == listOf("Scrambled eggs", "Coffee")
        }
    }

    /**
     * With these picks, the file dialog returns this one text file when the form asks for
     * attachments.
     */
    @Test
    fun attachmentsAreEditedAndSaved() = withItemScreens(picks = listOf(textFile("plan.txt", "day one"))) {
        val home = newList("Trip")
        val id = newItem(home, TodoItemDraft("Trip"))

        editAndSave(home, id) {
            onAddAttachments()
            // The picked file is attached while the form is still being edited.
            eventually<List<Attachment>>(read = { uiState.value.attachments }) { it.size == 1 }
        }

        val attachment = get<AttachmentRepository>().observeAttachments(id).first().single()
        assertEquals("plan.txt", attachment.fileName)
        // The server's copy of the item lists the attachment as well.
        assertEquals(listOf("plan.txt"), serverItems(home).single().attachments.map { it.fileName })
    }

    @Test
    fun unsavedEditsAreDiscarded() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Brunch"))
        // The panel is driven by hand here: it is opened, editing starts, and the form's dirty
        // flag is copied in before closing.
        val panel = TodoItemPanelState()
        panel.open(PanelItem(home, id))
        panel.startEditing()
        val form = edit(home, id)
        eventually(read = { form.uiState.value }) { !it.isLoading }

        form.onTitleChange("Dinner")
        // The panel learns of the form's edits only through this assignment; without it, close
        // would not ask about discarding.
        panel.unsavedChanges = form.uiState.value.hasUnsavedChanges
        panel.close()

        // The close waits for an answer; discarding closes without saving.
        assertNotNull(panel.awaitingDiscard)
        assertNotNull(panel.item)
        // Discarding closes the panel, and the server still has the original title, so nothing was
        // saved.
        panel.discard()
        assertNull(panel.item)
        assertEquals("Brunch", serverItems(home).single().title)
    }

    @Test
    fun attachmentIsOpenedAndSaved() = withItemScreens {
        val home = newList("Trip")
        val id = newItem(home, TodoItemDraft("Trip"))
        val bytes = "day one".encodeToByteArray()
        // The attachment is uploaded through the repository before the view opens, so it is there
        // when the view first loads.
        get<AttachmentRepository>().upload(home, id, PickedFile("plan.txt", "text/plain", bytes.size.toLong()) { bytes }).getOrThrow()
        val view = view(home, id)
        val attachment = eventually(read = { view.uiState.value.attachments }) { it.isNotEmpty() }.single()

        view.onOpenAttachment(attachment)
        // Open and save are both called without waiting; each one fetches the bytes, and
        // RecordingFiles records them.
        view.onSaveAttachment(attachment)

        // The cast holds because withItemScreens binds RecordingFiles as AttachmentFiles.
        val files = get<AttachmentFiles>() as RecordingFiles
        // The recorded lists are copied with toList before each check.
        eventually(read = { files.opened.toList() }) { it.size == 1 }
        eventually(read = { files.saved.toList() }) { it.size == 1 }
        // Both the open and the save received the uploaded bytes unchanged.
        assertContentEquals(bytes, files.opened.single().second)
        assertContentEquals(bytes, files.saved.single().second)
        assertNull(view.uiState.value.errorMessage)
    }

    @Test
    fun itemIsDeletedAfterConfirmation() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Brunch"))
        val view = view(home, id)
        eventually(read = { view.uiState.value }) { it.item != null }

        view.onDeleteClick()
        // Deleting takes two steps: the first click only asks for confirmation.
        eventually(read = { view.uiState.value }) { it.confirmingDelete }
        view.onDeleteConfirm()

        // isDeleted is set once the delete has gone through, and the server's list is then empty.
        eventually(read = { view.uiState.value }) { it.isDeleted }
        assertEquals(emptyList(), serverItems(home))
    }

    @Test
    fun itemIsMovedToAnotherList() = withItemScreens {
        val home = newList("Home")
        val work = newList("Work")
        val id = newItem(home, TodoItemDraft("Printer ink"))
        val view = view(home, id)
        // The test waits until the item has loaded and the view reports that the item can be
        // moved.
        eventually(read = { view.uiState.value }) { it.item != null && it.canMove }

        view.onMoveClick()
        val choosing = eventually(read = { view.uiState.value }) { it.choosingMoveTarget }
        // The item's own list is left out of the move targets.
        assertEquals(listOf("Work"), choosing.moveTargets.map { it.name })
        view.onMoveTo(work)

        eventually(read = { serverItems(work).map { it.title } }) { it == listOf("Printer ink") }
        assertEquals(emptyList(), serverItems(home))
        // The view follows the item into its new list.
        eventually<com.cynoro.client.feature.todoitem.view.TodoItemViewUiState>(read = { view.uiState.value }) { it.list?.name == "Work" }
    }

    @Test
    fun itemIsDuplicatedAndTheUndoRemovesTheCopy() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Brunch", priority = Priority.LOW), "Eggs")
        // A second item after the original shows where the copy is placed.
        val dinner = newItem(home, TodoItemDraft("Dinner"))
        val view = view(home, id)
        eventually(read = { view.uiState.value }) { it.item != null && it.subitems.isNotEmpty() }

        view.onDuplicateClick()

        // duplicate holds the copy's id, which the undo below removes.
        val copy = assertNotNull(eventually(read = { view.uiState.value.duplicate }) { it != null })
        val items = eventually(read = { serverItems(home) }) { it.size == 3 }
        // The copy keeps the original's LOW priority.
        assertEquals(listOf(Priority.LOW, Priority.LOW), items.filter { it.title == "Brunch" }.map { it.priority })
        assertEquals(listOf("Eggs"), subitemsOf(home, copy).map { it.title })
        // The copy sits right below the original.
        eventually<List<String>>(read = { serverItems(home).sortedBy { it.orderingKey }.map { it.id } }) {
            // Sorted by orderingKey: the original, then the copy, then Dinner.
            it == listOf(id.value, copy.value, dinner.value)
        }

        view.onUndoDuplicate()

        // After the undo, only the original and Dinner remain.
        eventually(read = { serverItems(home).map { TodoItemId(it.id) }.toSet() }) { it == setOf(id, dinner) }
        assertNull(view.uiState.value.duplicate)
    }

    @Test
    fun publicLinkIsCreatedCopiedAndRevoked() = withItemScreens {
        val home = newList("Home")
        val id = newItem(home, TodoItemDraft("Recipe"))
        val view = view(home, id)
        eventually(read = { view.uiState.value }) { it.item != null }

        view.onCreatePublicLink()

        // Without a share sheet, the new link is handed over for copying.
        val url = assertNotNull(eventually(read = { view.uiState.value }) { it.publicLinkUrl != null && it.linkToCopy != null }.linkToCopy)
        assertEquals(url, view.uiState.value.publicLinkUrl)
        // Fetching the public URL returns a page that contains the item's title.
        assertTrue("Recipe" in URI(url).toURL().readText())
        view.onLinkCopied()
        // onLinkCopied clears the pending link and shows a notice.
        eventually(read = { view.uiState.value }) { it.linkToCopy == null && it.notice == "Link copied" }

        view.onRevokePublicLink()

        eventually(read = { view.uiState.value }) { it.publicLinkUrl == null && it.notice == "Link revoked" }
        // Revoking removes the token from the server's copy of the item.
        assertNull(serverItems(home).single().publicLinkToken)
    }

    @Test
    fun archivedRepeatingItemIsRestoredAndTheNextOneGoes() = withItemScreens {
        val home = newList("Home")
        // The due date is today in the system time zone, and the item repeats every day.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val id = newItem(home, TodoItemDraft("Bins", dueDate = today, repeat = Repeat(intervalCount = 1, intervalUnit = IntervalUnit.DAYS)))
        val items = get<TodoItemRepository>()
        // Archiving this repeating item leaves a new occurrence in the list under a different id.
        items.requestArchive(home, id)
        val next = eventually(read = { serverItems(home) }) { it.size == 1 && it.single().id != id.value }.single()
        // The next one is changed, so restoring warns that those changes go.
        eventually(read = { items.observeTodoItem(TodoItemId(next.id)).first() }) { it != null }
        // The update changes only the title and keeps the next occurrence's due date and repeat.
        items.updateTodoItem(home, TodoItemId(next.id), TodoItemDraft("Bins and recycling", dueDate = next.dueDate, repeat = Repeat(intervalCount = 1, intervalUnit = IntervalUnit.DAYS))).getOrThrow()
        eventually(read = { serverItems(home).single().title }) { it == "Bins and recycling" }
        // archived = true opens the view on the archived original.
        val view = view(home, id, archived = true)
        eventually(read = { view.uiState.value }) { it.canRestore }

        view.onRestoreClick()
        val warned = eventually(read = { view.uiState.value }) { it.restoreWarning != null }
        // The warning is only checked for the word changes.
        assertTrue("changes" in warned.restoreWarning!!)
        view.onRestoreConfirm()

        eventually(read = { view.uiState.value }) { it.notice == "Restored" && !it.isReadOnly }
        // After the restore, only the original's id is in the list, and the edited next occurrence
        // is gone.
        eventually<List<String>>(read = { serverItems(home).map { it.id } }) { it == listOf(id.value) }
    }

    @Test
    fun archivedItemsAttachmentIsDeleted() = withItemScreens {
        val home = newList("Trip")
        val id = newItem(home, TodoItemDraft("Trip"))
        val bytes = "day one".encodeToByteArray()
        get<AttachmentRepository>().upload(home, id, PickedFile("plan.txt", "text/plain", bytes.size.toLong()) { bytes }).getOrThrow()
        // The archive is requested and then polled through the archive's first page until the item
        // shows up there.
        get<TodoItemRepository>().requestArchive(home, id)
        eventually(read = { get<ArchiveRepository>().loadPage(home, null).getOrThrow().items }) { it.isNotEmpty() }
        val view = view(home, id, archived = true)
        // The archived item must still allow attachments to be deleted, and its one attachment
        // must be loaded.
        val attachment = eventually(read = { view.uiState.value }) { it.canDeleteAttachments && it.attachments.isNotEmpty() }.attachments.single()

        view.onDeleteAttachment(attachment)

        eventually(read = { view.uiState.value.attachments }) { it.isEmpty() }
        // The archive's copy of the item, loaded again, has no attachments left.
        val archived = get<ArchiveRepository>().loadTodoItem(home, id).getOrThrow()
        assertEquals(emptyList(), archived.attachments)
    }
}

/** A file dialog stand-in: [picks] are what the user picks; opened and saved files are recorded with their bytes. */
class RecordingFiles(private val picks: List<PickedFile>) : AttachmentFiles {
    /**
     * Each open records the attachment together with the bytes returned by fetch.
     */
    val opened = mutableListOf<Pair<Attachment, ByteArray>>()
    val saved = mutableListOf<Pair<Attachment, ByteArray>>()
    override val isSupported: Boolean = true
    /**
     * Returns the same picks on every call; with the default, that is an empty list.
     */
    override suspend fun pick(): List<PickedFile> = picks
    override suspend fun open(attachment: Attachment, fetch: suspend () -> ByteArray) {
        opened += attachment to fetch()
    }
    override suspend fun saveToDevice(attachment: Attachment, fetch: suspend () -> ByteArray): Boolean {
        saved += attachment to fetch()
        // Reports success on every save.
        return true
    }
}

/**
 * The size is the UTF-8 byte count; for example, "day one" gives 7.
 */
fun textFile(name: String, text: String): PickedFile {
    val bytes = text.encodeToByteArray()
    return PickedFile(name, "text/plain", bytes.size.toLong()) { bytes }
}

/** A signed-up client with the item feature module and [RecordingFiles]; [block] runs with its screens. */
private fun withItemScreens(picks: List<PickedFile> = emptyList(), block: suspend ItemScreens.() -> Unit) {
    // Created outside withClient, so the same instance is both the Koin binding and the object the
    // tests cast back to.
    val files = RecordingFiles(picks)
    // The extra module binds the recorder as AttachmentFiles for this client's Koin.
    withClient(extraModules = listOf(todoItemFeatureModule, module { single<AttachmentFiles> { files } })) {
        // ItemScreens is closed when the block returns or throws, which clears its view models.
        ItemScreens(this).use { it.block() }
    }
}

/**
 * The item view models of one client, as Koin creates them. Each one's state is kept subscribed
 * while it lives, as a shown screen does; [close] clears them, as the navigation does.
 */
private class ItemScreens(val client: TestClient) : AutoCloseable {
    /**
     * Holds every view model opened in the test, so that close clears them together.
     */
    private val store = ViewModelStore()

    /**
     * Registers the view model and collects its state in viewModelScope; clearing the store
     * cancels that scope, and with it the collection.
     */
    private fun <VM : ViewModel> keep(viewModel: VM, state: StateFlow<*>): VM {
        // Keys count up from vm-0, so each view model gets its own slot and none replaces another.
        store.put("vm-${store.keys().size}", viewModel)
        viewModel.viewModelScope.launch { state.collect {} }
        return viewModel
    }

    override fun close() = store.clear()

    /**
     * Reified, so tests call get<T>() here just as they would on the client.
     */
    inline fun <reified T : Any> get(): T = client.get()

    suspend fun newList(name: String): ListId = client.newList(name)

    suspend fun serverItems(listId: ListId) = client.serverItems(listId)

    /**
     * Creates the item and its subitem titles in one call, and getOrThrow fails the test if the
     * create fails.
     */
    suspend fun newItem(listId: ListId, draft: TodoItemDraft, vararg subitems: String): TodoItemId =
        get<TodoItemRepository>().createTodoItem(listId, draft, subitems.toList()).getOrThrow()

    suspend fun subitemsOf(listId: ListId, id: TodoItemId): List<Subitem> {
        // Refreshes from the server first, so the subitems observed next are the server's.
        get<SubitemRepository>().refresh(listId, id)
        return get<SubitemRepository>().observeSubitems(id).first()
    }

    fun quickCreate(listId: ListId): TodoItemEditViewModel {
        // QuickCreateQualifier selects the create binding, which is given only the list id.
        val viewModel = client.koin.get<TodoItemEditViewModel>(QuickCreateQualifier) { parametersOf(listId) }
        return keep(viewModel, viewModel.uiState)
    }

    /**
     * The route carries the raw id values and the archived flag.
     */
    fun view(listId: ListId, id: TodoItemId, archived: Boolean = false): TodoItemViewViewModel =
        client.koin.get<TodoItemViewViewModel> { parametersOf(TodoItemViewRoute(listId.value, id.value, archived)) }
            .let { keep(it, it.uiState) }

    /**
     * The route carries the raw list and item ids.
     */
    fun edit(listId: ListId, id: TodoItemId): TodoItemEditViewModel =
        client.koin.get<TodoItemEditViewModel> { parametersOf(TodoItemEditRoute(listId.value, id.value)) }
            .let { keep(it, it.uiState) }

    /** Opens the edit form on [id], makes [changes] once it has loaded, saves, and returns the item as the server has it. */
    suspend fun editAndSave(listId: ListId, id: TodoItemId, changes: suspend TodoItemEditViewModel.() -> Unit) =
        edit(listId, id).let { form ->
            eventually(read = { form.uiState.value }) { !it.isLoading }
            form.changes()
            // Asserting canSubmit makes a change that leaves the form unsubmittable fail here,
            // rather than as a wait that never sees saved.
            assertTrue(form.uiState.value.canSubmit)
            form.onSubmit()
            eventually(read = { form.uiState.value }) { it.saved }
            // single() requires the list to hold exactly one item.
            serverItems(listId).single()
        }
}
