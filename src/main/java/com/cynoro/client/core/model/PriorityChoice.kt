package com.cynoro.client.core.model

/** The priority a task can be given, including none. */
enum class PriorityChoice {
    HIGH,
    MEDIUM,
    LOW,
    NONE,
    ;

    companion object Companion {
        /**
         * The choice for an existing [Priority] (or none). Deliberately total with no `else`,
         * so adding a [Priority] tier forces an edit here.
         */
        fun of(priority: Priority?): PriorityChoice = when (priority) {
            Priority.HIGH -> HIGH
            Priority.MEDIUM -> MEDIUM
            Priority.LOW -> LOW
            // A missing priority is the only way to get NONE; each Priority tier has its own
            // choice.
            null -> NONE
        }
    }
}
