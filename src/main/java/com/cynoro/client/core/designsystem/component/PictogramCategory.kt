package com.cynoro.client.core.designsystem.component

/** A labelled group of pictograms. */
data class PictogramCategory(val label: String, val pictograms: List<Pictogram>)
