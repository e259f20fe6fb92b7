package com.cynoro.client

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.data.repository.AppearanceRepository
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.Appearance
import org.koin.compose.koinInject

/**
 * Root composable. Applies the chosen appearance and routes between auth and shell.
 */
@Composable
fun App() {
    val appearanceRepository = koinInject<AppearanceRepository>()
    // remember keeps one flow per repository instance, so recomposition does not restart
    // collection. SYSTEM is shown until the first value arrives.
    val appearanceFlow = remember(appearanceRepository) { appearanceRepository.observeAppearance() }
    val appearance by appearanceFlow.collectAsStateWithLifecycle(Appearance.SYSTEM)

    // SYSTEM follows the platform dark setting, read during composition. LIGHT and DARK ignore it.
    val darkTheme = when (appearance) {
        Appearance.SYSTEM -> isSystemInDarkTheme()
        Appearance.LIGHT -> false
        Appearance.DARK -> true
    }

    // The content is a Surface holding the session's screen, with the verification overlay on
    // top while a link is pending.
    CynoroTheme(darkTheme, AppContent.surfacedSessionContent)
}

@Composable
internal fun LoadingScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
