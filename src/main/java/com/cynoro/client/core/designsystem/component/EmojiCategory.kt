package com.cynoro.client.core.designsystem.component

/**
 * Une catégorie du sélecteur d'emoji : son libellé, son icône (1er emoji)
 * et la liste des emojis qu'elle regroupe.
 */
data class EmojiCategory(
    val label: String,
    val icon: String,
    val emojis: List<String>,
)
