/*
 * Draws a row for one person-chat pair showing the name and @username, and tapping it opens the
 * paired chat's profile.
 */
package com.ixviria.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.runtime.Composable

/**
 * The row shows the person, but showProfile gets the chat from the same pair.
 */
internal object ContactsPairItemContent { @Composable operator fun invoke(model: MessengerModel, items: List<Pair<Person, Chat>>, scope: LazyItemScope, index: Int) { val (p, chat) = items[index]; PersonRow(p.name, "@${p.username}", Icons.Outlined.ChevronRight) { model.showProfile(chat) } } }
