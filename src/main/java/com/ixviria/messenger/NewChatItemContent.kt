/*
 * Draws one person row with name and @username, and tapping it starts a chat with that person
 * through the model.
 */
package com.ixviria.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.runtime.Composable

internal object NewChatItemContent { @Composable operator fun invoke(model: MessengerModel, items: List<Person>, scope: LazyItemScope, index: Int) { val p = items[index]; PersonRow(p.name, "@${p.username}", Icons.Outlined.ChevronRight) { model.start(p) } } }
