package com.cynoro.client.core.model

/**
 * Length limits for free text.
 */
object TextLimits {
    /**
     * Declared const, so usable in annotations; SUBITEM_TITLE can change independently of TITLE.
     */
    const val TITLE = 200
    const val DESCRIPTION = 5_000
    const val SUBITEM_TITLE = 200
}
