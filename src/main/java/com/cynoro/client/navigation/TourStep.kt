package com.cynoro.client.navigation

import com.cynoro.client.core.designsystem.component.TourSpot

/** The guided tour's steps, in order. */
enum class TourStep(
    val spot: TourSpot?,
    /**
     * The spot whose appearance moves the tour on to the next step.
     */
    val waitsFor: TourSpot? = null,
) {
    /**
     * Entry order is the tour order: start takes the first entry and next moves by ordinal, so
     * reordering changes the tour.
     */
    Welcome(spot = null),
    /**
     * waitsFor names the next step's spot, so the tour moves on once the new Bookmark appears and
     * then highlights it.
     */
    NewList(spot = TourSpot.NewListBookmark, waitsFor = TourSpot.OpenListBookmark),
    Bookmark(spot = TourSpot.OpenListBookmark),
    NewItem(spot = TourSpot.NewTodoItem, waitsFor = TourSpot.FirstTodoItem),
    Item(spot = TourSpot.FirstTodoItem),
    Members(spot = TourSpot.ListMenu),
    Home(spot = TourSpot.HomeTab),
    /**
     * Done must stay last: its card is marked last, and next from it ends the tour.
     */
    Done(spot = null);

    // Premium is only mentioned when it is known not to be there.
    fun text(hasPremium: Boolean?): String = when (this) {
        Welcome -> "Welcome to Cynoro! It keeps your to-dos in Lists, shared with whoever you like."
        NewList -> "Create a List: tap + and give it a name."
        Bookmark ->
            "This is your List's Bookmark. The open one sticks out; hold and drag a Bookmark to reorder."
        NewItem -> "Add your first item: tap + and type what needs doing."
        Item ->
            "Tick it off when it's done; Undo is there for a moment. Hold it to drag it, also onto another List's Bookmark once you have more than one."
        Members ->
            "Members, in this menu: invite people to share this List" +
                (if (hasPremium == false) " (with Premium)." else ".")
        Home -> "Home gathers what's due from all your Lists."
        Done -> "That's it. You can replay this tour in Settings."
    }
}
