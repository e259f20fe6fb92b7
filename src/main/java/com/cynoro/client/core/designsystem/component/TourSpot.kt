package com.cynoro.client.core.designsystem.component

/**
 * A place on screen the tour can point at.
 */
enum class TourSpot { NewListBookmark, OpenListBookmark, NewTodoItem, FirstTodoItem, ListMenu, HomeTab }
