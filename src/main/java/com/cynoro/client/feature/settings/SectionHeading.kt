/*
 * Renders a titled section divider in the theme's primary colour, spaced apart from the content
 * above it.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A section heading, marked as a heading for accessibility services. */
@Composable
internal fun SectionHeading(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the 24 dp top and 8 dp bottom padding apply inside
    // whatever the caller sets.
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier
            .padding(top = 24.dp, bottom = 8.dp)
            .semantics { heading() },
    )
}
