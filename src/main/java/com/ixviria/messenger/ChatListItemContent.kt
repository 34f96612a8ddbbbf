/*
 * Draws one chat row of a lazy list with a divider below it, and handles taps on that row. Every
 * layout pass stores the row's bottom edge in rowBounds under the chat id, so that a long press
 * can place the action popup. A long press outside editing mode stores that offset in actionYState
 * and then sets actionState to the chat. A tap outside editing mode opens the chat through the
 * model; inside editing mode it adds or removes the chat id in the selection set. The editing
 * flag, the selection and the popup state are mutable holders owned by the caller.
 */
package com.ixviria.messenger

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun LazyItemScope.ChatListItemContent(
    index: Int,
    items: List<Chat>,
    model: MessengerModel,
    rowBounds: MutableMap<String, Float>,
    haptics: HapticFeedback,
    editingState: MutableState<Boolean>,
    selectedState: MutableState<Set<String>>,
    rootYState: MutableFloatState,
    actionYState: MutableFloatState,
    actionState: MutableState<Chat?>
) {
    // Index must lie within items, or the list access throws.
    val chat: Chat = items[index]

    Column {
        // Muted and pinned flags are read from the model on each recomposition.
        val muted: Boolean =
            chat.id in model.muted
        val pinned: Boolean = chat.id in model.pinned
        // Editing and selection are read here so the row redraws when either holder changes.
        val editing: Boolean = editingState.value
        val selected: Boolean = chat.id in selectedState.value

        ChatRow(
            chat = chat,
            muted = muted,
            pinned = pinned,
            editing = editing,
            selected = selected,
            modifier = Modifier
                .onGloballyPositioned { rowBounds[chat.id] = it.boundsInRoot().bottom }
                .combinedClickable(
                    onLongClick = {
                        if (!editingState.value) {
                            // Haptic feedback happens only when the model's haptics setting is on.
                            if (model.haptics) {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            // Position of the action popup relative to the list root
                            actionYState.floatValue =
                                (rowBounds[chat.id] ?: rootYState.floatValue) - rootYState.floatValue
                            // The offset above is the row's bottom minus the list root's y, e.g. a
                            // bottom of 480 and a root of 120 give 360; a row with no stored
                            // bottom gives 0. It is set before the chat so the popup has its
                            // offset when it appears.
                            actionState.value = chat
                        }
                    },
                    onClick = {
                        if (!editingState.value) {
                            // Outside editing mode a tap opens the chat instead of changing the
                            // selection.
                            model.selectChat(chat)
                        } else if (chat.id != "favorites") {
                            // Toggles membership: an id already present is removed, otherwise it
                            // is added, so no id appears twice; "favorites" is never toggled.
                            selectedState.value =
                                if (chat.id in selectedState.value) selectedState.value - chat.id else selectedState.value + chat.id
                        }
                    }
                )
        )

        // The divider inset follows the editing flag as read during composition.
        DividerLine(
            inset = chatTextInset(editingState.value)
        )
    }
}
