package com.cynoro.client.feature.auth

import androidx.compose.ui.focus.FocusRequester

/**
 * One keyboard-navigable entry of a form — a [focus] requester paired with
 * whether it [isMissing] a value a submit needs.
 */
class FormField(
    val focus: FocusRequester,
    val isMissing: Boolean,
)
