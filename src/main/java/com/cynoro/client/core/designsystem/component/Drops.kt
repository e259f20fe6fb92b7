package com.cynoro.client.core.designsystem.component

/**
 * The app-wide [targets] a reorderable list can hand its dragged row to, and [onDrop], which
 * delivers the row with the key of the target it was dropped on.
 */
class Drops<T>(
    val targets: DropTargets,
    val onDrop: (item: T, key: Any) -> Unit,
)
