package com.cynoro.client.feature.todoitem.create

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.model.ListId
import com.cynoro.client.feature.todoitem.QuickCreateQualifier
import com.cynoro.client.feature.todoitem.edit.DueAndPriorityRow
import com.cynoro.client.feature.todoitem.edit.TodoItemEditActions
import com.cynoro.client.feature.todoitem.edit.TodoItemEditUiState
import com.cynoro.client.feature.todoitem.edit.TodoItemEditViewModel
import com.cynoro.client.feature.todoitem.edit.TodoItemFormFields
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Minimum signed vertical travel a handle drag must exceed before it counts. SheetHandle converts
 * it to pixels with the current density.
 */
private val DRAG_THRESHOLD = 16.dp
private val HANDLE_HEIGHT = 32.dp
private val COLLAPSED_DIALOG_WIDTH = 480.dp
private val EXPANDED_DIALOG_WIDTH = 640.dp
private val DIALOG_TOP_PADDING = 24.dp
/**
 * Fraction of the available height that ExpandedForm fills by default, which applies only inside
 * the bottom sheet.
 */
private const val EXPANDED_HEIGHT = 0.92f
/**
 * Fraction of the window height the dialog Surface takes when expanded. When collapsed, the dialog
 * has no height constraint and wraps its content.
 */
private const val DIALOG_EXPANDED_HEIGHT = 0.85f
/**
 * Public so UI tests can find the drag handle by this tag.
 */
const val HANDLE_TAG = "quick-create-handle"

/**
 * Compact modal to create a TodoItem.
 *
 * Collapsed: title + due + priority + send. Chevron / drag-up promote to the expanded body with
 * the full form fields. Reuses [TodoItemEditViewModel] via key-partitioned Koin; the sheet closes
 * once the item is saved. Responsive: [ModalBottomSheet] phone, centered [Dialog] PC/web.
 *
 * @param listId List to quick-create into.
 * @param onDismiss Close callback.
 * @param asDialog true = PC/web Dialog; false = ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickCreateSheet(
    listId: ListId,
    onDismiss: () -> Unit,
    asDialog: Boolean = false,
) {
    // Partitioned per list by key; resolved with the quick-create qualifier.
    val viewModel: TodoItemEditViewModel =
        koinViewModel(
            qualifier = QuickCreateQualifier,
            key = "quick-create-${listId.value}",
            parameters = { parametersOf(listId) },
        )
    // Lifecycle-aware collection, so the flow is only collected while the host is at least
    // started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the collapsed or expanded choice across configuration changes. Both
    // the dialog and the sheet branches read and write this one flag.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Reset the view model before dismissing.
    val close =
        remember(viewModel, onDismiss) {
            {
                // The view model is keyed per list and held by the enclosing ViewModelStoreOwner,
                // so it outlives this composable. That is why it is reset here, before the host is
                // told to dismiss. Both the saved effect and every manual dismiss go through this
                // lambda.
                viewModel.onReset()
                onDismiss()
            }
        }
    // Close once the item is saved.
    LaunchedEffect(uiState.saved) { if (uiState.saved) close() }

    // Dialog path: the same forms are hosted in QuickCreateDialog, which sizes itself from the
    // same expanded flag.
    if (asDialog) {
        QuickCreateDialog(expanded = expanded, onDismiss = close) {
            if (expanded) {
                // fillMaxSize overrides ExpandedForm's default 92% height, because the dialog
                // Surface already limits the height to 85% of the window.
                ExpandedForm(uiState, viewModel, onCollapse = { expanded = false }, modifier = Modifier.fillMaxSize())
            } else {
                CollapsedForm(uiState, viewModel, onExpand = { expanded = true }, label = COMPACT_LABEL)
            }
        }
        // Returning early means the ModalBottomSheet below is never composed in dialog mode.
        return
    }

    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half height. In
    // the drag handle, dragging down collapses the expanded form first. Only a downward drag on
    // the collapsed form closes the sheet.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        dragHandle = {
            SheetHandle(
                onDragUp = { expanded = true },
                onDragDown = { if (expanded) expanded = false else close() },
            )
        },
    ) {
        if (expanded) {
            // No modifier is passed, so the default fillMaxHeight(EXPANDED_HEIGHT) gives the
            // expanded sheet its height.
            ExpandedForm(uiState, viewModel, onCollapse = { expanded = false })
        } else {
            CollapsedForm(uiState, viewModel, onExpand = { expanded = true }, label = COMPACT_LABEL)
        }
    }
}

/** PC/web centered [Dialog]; collapsed wraps content, expanded =85% height; Esc = onDismiss. */
@Composable
private fun QuickCreateDialog(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false removes the platform's width cap, so the fixed 480 dp and
    // 640 dp widths below take effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val stroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        // The width switches between 480 dp and 640 dp. Only the expanded case sets a height, so
        // the collapsed dialog shrinks to fit its single row of content.
        val modifier =
            if (expanded) {
                Modifier
                    .width(EXPANDED_DIALOG_WIDTH)
                    .fillMaxHeight(DIALOG_EXPANDED_HEIGHT)
            } else {
                Modifier.width(COLLAPSED_DIALOG_WIDTH)
            }
        // Escape is caught in the preview pass, before focused children such as the text field see
        // it.
        Surface(
            modifier =
                modifier.onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        // The event is consumed only on KeyDown, so the matching KeyUp cannot
                        // trigger a second dismiss. Returning false for all other keys lets typing
                        // and navigation through.
                        onDismiss()
                        true
                    } else {
                        false
                    }
                },
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            border = stroke,
        ) {
            // Top space between panel edge and first control.
            Box(modifier = Modifier.padding(top = DIALOG_TOP_PADDING), contentAlignment = Alignment.TopStart) {
                // The content is either CollapsedForm or ExpandedForm, as chosen by the caller.
                content()
            }
        }
    }
}

/**
 * Collapsed layout: the title field carries Expand and Send in its trailing slot, with due and
 * priority below. imePadding keeps the form above the soft keyboard. The keyboard Done action
 * calls onSubmitAndContinue, while the Send button calls plain onSubmit.
 */
@Composable
private fun CollapsedForm(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
    onExpand: () -> Unit,
    label: String,
) {
    val titleFocus = rememberFocusRequester()
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
    ) {
        // Send in field's trailing edge; Enter submits and continues for fast bulk entry.
        TitleField(
            uiState = uiState,
            actions = actions,
            onEnter = actions::onSubmitAndContinue,
            focus = titleFocus,
            label = label,
            trailing = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Expanding only flips the flag in QuickCreateSheet. Form state lives in the
                    // view model, so typed text survives the switch.
                    IconButton(onClick = onExpand) {
                        Icon(imageVector = Icons.Filled.KeyboardArrowUp, contentDescription = "Expand")
                    }
                    // Send is disabled unless uiState.canSubmit is true. The icon tint mirrors
                    // that state, using primary when enabled and the ambient content color
                    // otherwise.
                    IconButton(onClick = actions::onSubmit, enabled = uiState.canSubmit) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.Send,
                            contentDescription = "Create",
                            tint =
                                if (uiState.canSubmit) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    LocalContentColor.current
                                },
                        )
                    }
                }
            },
        )
        // Collapsed shows only due + priority; the rest is behind expand.
        DueAndPriorityRow(uiState, actions, modifier = Modifier.padding(top = 8.dp))
        // The error line appears only when errorMessage is non-null, so it takes no space
        // otherwise.
        uiState.errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Expanded layout: a fixed header with Collapse, the label and Create, above a scrolling body.
 * Done in the title field calls onSubmit here, not onSubmitAndContinue.
 */
@Composable
private fun ExpandedForm(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth().fillMaxHeight(EXPANDED_HEIGHT),
) {
    val titleFocus = rememberFocusRequester()
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            IconButton(onClick = onCollapse) {
                Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = "Collapse")
            }
            Text(
                text = COMPACT_LABEL,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // This button shares the canSubmit gate with the collapsed Send button.
            FilledTonalButton(onClick = actions::onSubmit, enabled = uiState.canSubmit) {
                // While isSubmitting is true, a 20 dp spinner replaces the label so the button
                // keeps a similar size.
                if (uiState.isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Create")
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // weight(1f) gives the body all height left under the header and divider, so only the body
        // scrolls and the header stays put.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
        ) {
            // The label defaults to "Title" in this form, while the collapsed form passes
            // COMPACT_LABEL.
            TitleField(uiState = uiState, actions = actions, onEnter = actions::onSubmit, focus = titleFocus)
            TodoItemFormFields(uiState = uiState, actions = actions)
        }
    }
}

/**
 * The focus requester is attached through Modifier.focusRequester in this same composition. The
 * LaunchedEffect runs after composition, so the requester is attached by the time it asks for
 * focus. The effect fires on first display and again whenever createdCount changes. singleLine
 * with ImeAction.Done routes the keyboard action to onEnter.
 */
@Composable
private fun TitleField(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
    onEnter: () -> Unit,
    focus: FocusRequester,
    label: String = "Title",
    trailing: (@Composable () -> Unit)? = null,
) {
    // Open focused; createdCount re-requests focus after each bulk-mode Create.
    LaunchedEffect(uiState.createdCount) { focus.requestFocus() }
    OutlinedTextField(
        value = uiState.title,
        onValueChange = actions::onTitleChange,
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        label = { Text(label) },
        trailingIcon = trailing,
        singleLine = true,
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
        // Done → onEnter; the caller decides between onSubmit and onSubmitAndContinue.
        keyboardActions = KeyboardActions(onDone = { onEnter() }),
    )
}

/**
 * Drag affordance: dragging up past [DRAG_THRESHOLD] calls onDragUp, dragging down calls onDragDown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SheetHandle(
    onDragUp: () -> Unit,
    onDragDown: () -> Unit,
) {
    // The handle needs a full-width 32 dp touch target around the small visual pill so it is easy
    // to grab.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(HANDLE_HEIGHT)
                .testTag(HANDLE_TAG)
                .pointerInput(Unit) {
                    // toPx uses the density of the pointer scope. For example, at density 2 the 16
                    // dp threshold becomes 32 px.
                    val threshold = DRAG_THRESHOLD.toPx()
                    // Accumulates signed drag deltas, where negative means upward. It resets at
                    // each drag start, so earlier gestures do not add up.
                    var travelled = 0f
                    detectVerticalDragGestures(
                        onDragStart = { travelled = 0f },
                        onDragEnd = {
                            when {
                                // A single decision is made only when the drag ends. Example at
                                // density 2: a 40 px upward drag gives -40, which is below -32, so
                                // onDragUp fires. A 20 px drag in either direction does nothing.
                                travelled < -threshold -> onDragUp()
                                travelled > threshold -> onDragDown()
                            }
                        },
                        onVerticalDrag = { _, delta -> travelled += delta },
                    )
                },
        contentAlignment = Alignment.Center,
    ) {
        // The standard Material pill is purely visual; the surrounding Box handles all gesture
        // detection.
        BottomSheetDefaults.DragHandle()
    }
}

/**
 * Each form keeps its own requester for the life of its composition. Switching between collapsed
 * and expanded creates a fresh one.
 */
@Composable
private fun rememberFocusRequester(): FocusRequester = remember { FocusRequester() }

/** Compact-mode label. */
private const val COMPACT_LABEL = "New Item"
