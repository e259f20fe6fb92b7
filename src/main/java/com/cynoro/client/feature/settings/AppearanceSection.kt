package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.cynoro.client.core.model.Appearance

/** Picks the colour scheme: follow the system, always light or always dark. */
@Composable
fun AppearanceSection(
    current: Appearance,
    onChange: (Appearance) -> Unit,
) = Column(modifier = Modifier.selectableGroup()) {
    SectionHeading("Appearance")
    Appearance.entries.forEach { appearance ->
        // The whole row is the touch target; the radio button only shows the choice.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = appearance == current,
                    onClick = { onChange(appearance) },
                    role = Role.RadioButton,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = appearance == current, onClick = null)
            Text(appearance.displayName())
        }
    }
}

/** The `when` has no else branch, so a new Appearance will not compile until it gets a label. */
private fun Appearance.displayName(): String =
    when (this) {
        Appearance.SYSTEM -> "Same as the system"
        Appearance.LIGHT -> "Light"
        Appearance.DARK -> "Dark"
    }
