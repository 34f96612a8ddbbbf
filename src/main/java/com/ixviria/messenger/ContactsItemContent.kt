/*
 * Draws one contact row with the contact's name, detail and a share icon, and tapping the row
 * shares a fixed invitation text through the given context.
 */
package com.ixviria.messenger

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.runtime.Composable

/**
 * Index must be a valid position in items, or the list lookup throws.
 */
internal object ContactsItemContent { @Composable operator fun invoke(items: List<LocalContact>, context: Context, scope: LazyItemScope, index: Int) { val c = items[index]; PersonRow(c.name, c.detail, Icons.Outlined.IosShare) { context.shareText("Привет! Присоединяйся ко мне в приложении Vova Messenger.") } } }
