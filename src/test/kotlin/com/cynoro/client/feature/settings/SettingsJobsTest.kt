/*
 * Exercises the settings screens' view models, as Koin builds them, each test on a fresh client
 * against the stub server. A test opens a view model inside screens, calls the handlers a user
 * would, and polls the UI state, a repository or the network data source with eventually until the
 * change has landed. Some tests close one screens block and open a fresh view model in a second
 * one, so what that model shows must come from storage rather than from the first model. Other
 * tests check the repositories after the screens are cleared. The companion binds a PhotoPicker
 * that returns a generated PNG, so the profile test has a real image to upload.
 */
package com.cynoro.client.feature.settings

import com.cynoro.client.core.data.TestClient.Companion.PASSWORD
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.eventually
import com.cynoro.client.core.data.newList
import com.cynoro.client.core.data.profile.PhotoPicker
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.SessionState
import com.cynoro.client.core.data.withClient
import com.cynoro.client.core.model.Appearance
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.PremiumKind
import com.cynoro.client.core.model.PremiumPlan
import com.cynoro.client.core.model.ReminderOffset
import com.cynoro.client.core.model.TodoItemDraft
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.feature.lists.screens
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalTime
import org.koin.dsl.module

/** One test per Settings job, through the settings view models as Koin creates them, against the stub server. */
class SettingsJobsTest {

    /**
     * The display name asserted below is the part of the sign-up email before the at sign.
     */
    @Test
    fun profileShowsTheNameAndTakesAndDropsAPhoto() = withClient(email = "ann@example.com", extraModules = listOf(settingsFeatureModule, photoPickerModule)) {
        screens {
            val profile = open<ProfileViewModel>({ it.uiState })
            val shown = eventually(read = { profile.uiState.value }) { it.profile != null }
            assertEquals("ann", shown.profile!!.displayName)
            // The PhotoPicker bound in the companion reports itself supported, and the state is
            // expected to allow picking.
            assertTrue(shown.canPickPhoto)

            profile.onChangePhoto()
            // An avatarVersion appears once the picked PNG has been uploaded, and isSaving back at
            // false means the upload has finished.
            eventually(read = { profile.uiState.value }) { it.profile?.avatarVersion != null && !it.isSaving }

            profile.onRemovePhoto()
            // Removing the photo sets avatarVersion back to null, and no error is left behind.
            val removed = eventually(read = { profile.uiState.value }) { it.profile?.avatarVersion == null && !it.isSaving }
            assertNull(removed.error)
        }
    }

    /**
     * No purchase is made, so the account is expected to be free with no trial offered.
     */
    @Test
    fun unpaidAccountIsShownFreeAndCheckoutIsRefused() = withClient(extraModules = listOf(settingsFeatureModule)) {
        screens {
            val premium = open<PremiumViewModel>({ it.uiState })
            // The section refreshes the status each time it is shown.
            premium.onResume()
            // The status starts out null; the test waits for the value the refresh fills in.
            val status = eventually(read = { premium.uiState.value.status }) { it != null }!!
            assertEquals(PremiumKind.FREE, status.kind)
            assertFalse(status.trialAvailable)

            // A monthly checkout is requested, and the test expects the server to refuse it for
            // this account.
            premium.onSubscribe(PremiumPlan.MONTHLY, isDark = false)

            val refused = eventually(read = { premium.uiState.value }) { it.errorMessage != null && !it.isWorking }
            // A refused checkout leaves no link to open.
            assertNull(refused.linkToOpen)
        }
    }

    @Test
    fun notificationCategoryAndDefaultReminderAreSaved() = withClient(extraModules = listOf(settingsFeatureModule)) {
        screens {
            val settings = open<SettingsViewModel>({ it.uiState })
            // The category toggle and the reminder offset are changed without waiting in between,
            // and both must land.
            settings.onCategoryToggle(NotificationCategory.ASSIGNMENT, false)
            settings.onDefaultReminderOffsetChange(ReminderOffset.HOURS_1)

            val state = eventually(read = { settings.uiState.value }) {
                it.categories[NotificationCategory.ASSIGNMENT] == false && it.defaultReminderOffset == ReminderOffset.HOURS_1
            }
            // A category that was not touched stays enabled.
            assertEquals(true, state.categories[NotificationCategory.DUE_DATE_REMINDER])
            assertNull(state.defaultReminderError)
            // The default reminder is an account preference: it reaches the server.
            eventually(read = { get<PreferencesNetworkDataSource>().getPreferences().defaultReminderOffset }) { it == ReminderOffset.HOURS_1 }
        }
        // Checked after the screens are cleared: the switched-off category is kept in the
        // notification settings repository, not only in the view model.
        assertEquals(false, get<NotificationSettingsRepository>().observeEnabled().first()[NotificationCategory.ASSIGNMENT])
    }

    @Test
    fun dailyDigestSettingsAreKept() = withClient(extraModules = listOf(settingsFeatureModule)) {
        screens {
            val digest = open<DailyDigestViewModel>({ it.uiState })
            // Two changes in quick succession both stand.
            digest.onTimeChange(LocalTime(6, 0))
            digest.onSortModeChange(HomeSortMode.PRIORITY)
            // Both fields must hold at once; if one write overwrote the other, one of them would
            // still show its old value.
            eventually(read = { digest.uiState.value }) { it.time == LocalTime(6, 0) && it.sortMode == HomeSortMode.PRIORITY }
            // One change at a time, as the user makes them.
            digest.onEnabledChange(true)
            eventually(read = { digest.uiState.value }) { it.enabled }
            digest.onTimeChange(LocalTime(7, 30))
            eventually(read = { digest.uiState.value }) { it.time == LocalTime(7, 30) }
            digest.onSortModeChange(HomeSortMode.URGENCY)
            eventually(read = { digest.uiState.value }) { it.sortMode == HomeSortMode.URGENCY }
            digest.onOnlyMineChange(true)
            eventually(read = { digest.uiState.value }) { it.onlyMine }
        }
        // A second screens block gets a new view model, so whatever it shows has been loaded from
        // storage.
        screens {
            val reopened = open<DailyDigestViewModel>({ it.uiState })
            // The test waits for enabled, which was the first change, and then checks that each
            // later change was kept as well.
            val kept = eventually(read = { reopened.uiState.value }) { it.enabled }
            assertEquals(LocalTime(7, 30), kept.time)
            assertEquals(HomeSortMode.URGENCY, kept.sortMode)
            assertTrue(kept.onlyMine)
        }
    }

    @Test
    fun appearanceChoiceIsKept() = withClient(extraModules = listOf(settingsFeatureModule)) {
        screens {
            val settings = open<SettingsViewModel>({ it.uiState })
            settings.onAppearanceChange(Appearance.DARK)
            // The new appearance shows in the UI state.
            eventually(read = { settings.uiState.value.appearance }) { it == Appearance.DARK }
        }
        // A fresh view model still shows the dark choice, so the choice was stored.
        screens {
            val reopened = open<SettingsViewModel>({ it.uiState })
            eventually(read = { reopened.uiState.value.appearance }) { it == Appearance.DARK }
        }
    }

    @Test
    fun urgencyWeightsFollowTheSliderAndAreSavedOnRelease() = withClient(extraModules = listOf(settingsFeatureModule)) {
        // The weights differ from UrgencyWeights(), so a difference between the stored value and
        // the default shows that a save happened.
        val tuned = UrgencyWeights(balance = 80, lookAheadDays = 7)
        screens {
            val settings = open<SettingsViewModel>({ it.uiState })
            settings.onUrgencyChange(tuned)
            eventually(read = { settings.uiState.value.urgency }) { it == tuned }
            // While the slider moves, only the UI state follows; the stored weights are still the
            // defaults.
            assertEquals(UrgencyWeights(), get<PreferencesRepository>().observeUrgencyWeights().first())

            settings.onUrgencyChangeFinished()
            // Releasing the slider writes the weights to the preferences repository.
            eventually(read = { get<PreferencesRepository>().observeUrgencyWeights().first() }) { it == tuned }

            settings.onUrgencyReset()
            // A reset puts the default weights back in the UI state.
            eventually(read = { settings.uiState.value.urgency }) { it == UrgencyWeights() }
        }
    }

    @Test
    fun storageOverviewListsALargeAttachmentThatCanBeDeleted() = withClient(extraModules = listOf(settingsFeatureModule)) {
        val listId = newList("Papers")
        val itemId = get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Tax")).getOrThrow()
        // 300,000 bytes, filled with the low byte of each index; the overview is expected to list
        // this upload among the largest files.
        val bytes = ByteArray(300_000) { it.toByte() }
        // The upload's size is taken from the array, and the lambda hands back those same bytes
        // when the upload reads them.
        get<AttachmentRepository>().upload(listId, itemId, PickedFile("scan.pdf", "application/pdf", bytes.size.toLong()) { bytes }).getOrThrow()
        screens {
            val storage = open<StorageViewModel>({ it.uiState })
            val overview = eventually(read = { storage.uiState.value.overview }) { it != null }!!
            // Used space equals the one upload, 300,000 bytes.
            assertEquals(bytes.size.toLong(), overview.usedBytes)
            val scan = overview.largest.single()
            assertEquals("scan.pdf", scan.fileName)
            assertEquals("Papers", overview.lists.single().name)

            storage.onDeleteClick(scan)
            // Deleting asks for confirmation first, and confirmingDelete holds the attachment in
            // question.
            eventually(read = { storage.uiState.value.confirmingDelete }) { it == scan }
            storage.onDeleteConfirm()

            // The test waits for the delete to finish and for the refreshed overview to drop the
            // attachment.
            val after = eventually(read = { storage.uiState.value }) { !it.isDeleting && it.overview?.largest?.isEmpty() == true }
            // Nothing else is stored, so used space falls to zero.
            assertEquals(0, after.overview!!.usedBytes)
            assertNull(after.errorMessage)
        }
        // After the screens close, the item's attachments in the repository are empty too.
        assertEquals(emptyList(), get<AttachmentRepository>().observeAttachments(itemId).first())
    }

    @Test
    fun accountIsDeletedOnlyWithTheRightPassword() = withClient(email = "ann@example.com", extraModules = listOf(settingsFeatureModule)) {
        screens {
            val delete = open<DeleteAccountViewModel>({ it.uiState })
            delete.onDeleteAccountClick()
            assertTrue(delete.uiState.value.confirming)
            // Opening the confirmation does not yet allow a delete, since no password has been
            // typed.
            assertFalse(delete.uiState.value.canDelete)

            delete.onPasswordChange("not my password")
            delete.onConfirm()
            val refused = eventually(read = { delete.uiState.value }) { it.errorMessage != null }
            // The exact message shown for a wrong password.
            assertEquals("That password isn't right.", refused.errorMessage)
            // A wrong password leaves the session logged in.
            assertTrue(session.state.value is SessionState.LoggedIn)

            delete.onPasswordChange(PASSWORD)
            delete.onConfirm()
            // With the right password, the test suspends until the session reports that it is
            // logged out.
            session.state.first { it is SessionState.LoggedOut }
        }
        // Logging in again with the same credentials fails, because the account is gone.
        assertTrue(session.login("ann@example.com", PASSWORD).isFailure)
    }

    @Test
    fun logoutWarnsAboutChangesNotYetSynced() = withClient(extraModules = listOf(settingsFeatureModule)) {
        val listId = newList("Home")
        // The server goes offline before the item is created, so the new item stays as a local
        // change that has not been synced.
        server.goOffline()
        get<TodoItemRepository>().createTodoItem(listId, TodoItemDraft("Bread")).getOrThrow()
        screens {
            val settings = open<SettingsViewModel>({ it.uiState })

            settings.onLogout()
            // Right after onLogout, the prompt is already set and still checking.
            assertTrue(settings.logoutPrompt.value!!.checking)
            val prompt = eventually(read = { settings.logoutPrompt.value }) { it?.checking == false }!!
            // The one unsynced change is the item created while offline.
            assertEquals(1, prompt.unsyncedChanges)
            // Showing the prompt does not log out on its own.
            assertTrue(session.state.value is SessionState.LoggedIn)

            settings.onLogoutConfirm()
            // Confirming clears the prompt at once, and the session then moves to logged out.
            assertNull(settings.logoutPrompt.value)
            session.state.first { it is SessionState.LoggedOut }
        }
    }

    private companion object {
        /** A photo picker that hands back a small PNG, as the file dialog does when a photo is chosen. */
        val photoPickerModule = module {
            // Bound as a single, so every request for a PhotoPicker gets this same object.
            single<PhotoPicker> {
                object : PhotoPicker {
                    override fun isSupported() = true
                    override suspend fun pickPhoto(): PickedFile {
                        // Each pick encodes a new PNG, and the lambda hands those bytes back when
                        // they are read.
                        val png = tinyPng()
                        return PickedFile("me.png", "image/png", png.size.toLong()) { png }
                    }
                }
            }
        }

        /**
         * Encodes a blank 8 by 8 RGB image as PNG through ImageIO, which gives real image bytes
         * without any file on disk.
         */
        fun tinyPng(): ByteArray {
            val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
            return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
