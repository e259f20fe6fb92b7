/*
 * Registers the two settings-feature navigation destinations and the Koin module that builds the
 * feature's view models. Each destination renders its screen and passes the caller's callbacks
 * through unchanged. The storage destination resolves StorageViewModel from Koin when it composes.
 * Every dependency fetched with get must be declared in some loaded Koin module before one of
 * these view models is requested.
 */
package com.cynoro.client.feature.settings

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.cynoro.client.core.data.device.SystemBarsPreference
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.premium.PremiumRepository
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.repository.AppearanceRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.DailyDigestSettingsRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.StorageRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.model.LargeAttachment
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** Настройки и Хранилище — два маршрута в одном графе. */
fun NavGraphBuilder.settingsScreen(
    onOpenStorage: () -> Unit,
    onShowTour: () -> Unit,
    onBack: () -> Unit,
    onOpenAttachment: (LargeAttachment) -> Unit,
    // Слот смены пароля, встраиваемый в экран Настроек.
    changePassword: @Composable () -> Unit = {},
) {
    // The destination is keyed by the SettingsRoute type. Here the screen receives only the
    // callbacks and the password slot, with no view model argument.
    composable<SettingsRoute> {
        SettingsScreen(
            onOpenStorage = onOpenStorage,
            onShowTour = onShowTour,
            changePassword = changePassword,
        )
    }
    // onBack and onOpenAttachment reach only this storage screen.
    composable<StorageRoute> {
        StorageScreen(
            viewModel = koinViewModel<StorageViewModel>(),
            onBack = onBack,
            onOpenAttachment = onOpenAttachment,
        )
    }
}

val settingsFeatureModule: Module = module {
    // Arguments are passed by position, so the order of these get calls must match
    // SettingsViewModel's constructor parameters.
    viewModel {
        SettingsViewModel(
            get<SessionManager>(),
            get<ChangeSync>(),
            get<NotificationSettingsRepository>(),
            get<NotificationCapabilities>(),
            get<PreferencesRepository>(),
            get<AppearanceRepository>(),
            get<SystemBarsPreference>(),
        )
    }
    // viewModelOf resolves each ProfileViewModel constructor parameter from Koin by type, so this
    // entry needs no change when those parameters change.
    viewModelOf(::ProfileViewModel)
    viewModel {
        StorageViewModel(
            get<StorageRepository>(),
            get<AttachmentRepository>(),
            get<ListRepository>(),
        )
    }
    viewModel { PremiumViewModel(get<PremiumRepository>()) }
    viewModel { DailyDigestViewModel(get<DailyDigestSettingsRepository>()) }
    viewModel { DeleteAccountViewModel(get<ProfileRepository>(), get<SessionManager>()) }
}
