package com.cynoro.client.core.data.repository

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How long an archive or a resort can be undone; shared by the repositories and the UI. */
val DEFAULT_UNDO_WINDOW: Duration = 5.seconds
