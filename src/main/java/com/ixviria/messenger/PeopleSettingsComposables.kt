/*
 * Defines top-level composable lambdas that hold fixed Russian labels, one icon and one settings
 * row, so screens can pass them straight into composable slots. Each receiver type matches the
 * slot it fills: RowScope for button content, LazyItemScope for lazy list items, ColumnScope for a
 * row inside a column, and no receiver for plain text slots.
 */
package com.ixviria.messenger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this be passed unchanged as the content of a Material 3 button, whose
 * content slot has that type.
 */
internal val closeTextButton: @Composable RowScope.() -> Unit = { Text("Закрыть") }

internal val allowContactsAccessText: @Composable RowScope.() -> Unit = { Text("Разрешить доступ к контактам") }

/**
 * The LazyItemScope receiver means this can only be invoked as item content inside a lazy list.
 */
internal val vovaMessengerSection: @Composable LazyItemScope.() -> Unit = { SectionName("Vova Messenger") }

internal val joinByLinkOrNameText: @Composable RowScope.() -> Unit = { Text("Вступить по ссылке или имени") }

internal val shareNameText: @Composable () -> Unit = { Text("Поделиться именем") }

/**
 * The destructive colour is read from LocalControlColors during composition, so the text takes
 * whatever the nearest provider of that local supplies.
 */
internal val reportText: @Composable () -> Unit = { Text("Пожаловаться", color = LocalControlColors.current.destructive) }

internal val blockText: @Composable () -> Unit = { Text("Заблокировать", color = LocalControlColors.current.destructive) }

internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val userCannotSendMessagesText: @Composable () -> Unit = { Text("Пользователь не сможет отправлять вам личные сообщения.") }

internal val changePhotoTextButton: @Composable RowScope.() -> Unit = { Text("Изменить фото") }

internal val saveButton: @Composable RowScope.() -> Unit = { Text("Сохранить") }

/**
 * The content description is what accessibility services announce for the icon, since the icon
 * shows no visible text.
 */
internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, contentDescription = "Убрать фото") }

internal val sendButton: @Composable RowScope.() -> Unit = { Text("Отправить") }

internal val openTicketButton: @Composable RowScope.() -> Unit = { Text("Открыть обращение") }

internal val retryTextButton: @Composable RowScope.() -> Unit = { Text("Повторить") }

/**
 * BuildConfig.VERSION_NAME is generated at build time, so the shown version changes only with a
 * new build.
 */
internal val versionRow: @Composable ColumnScope.() -> Unit = { SettingRow("Версия", Icons.Outlined.Tag, BuildConfig.VERSION_NAME, showDivider = false) }

internal val replyText: @Composable () -> Unit = { Text("Ответить") }

internal val doneTextButton: @Composable RowScope.() -> Unit = { Text("Готово") }

internal val backupKeysText: @Composable () -> Unit = { Text("Резервная копия ключей") }

internal val saveBackupTextButton: @Composable RowScope.() -> Unit = { Text("Сохранить резервную копию") }

internal val restoreKeysTextButton: @Composable RowScope.() -> Unit = { Text("Восстановить ключи") }

internal val themeText: @Composable () -> Unit = { Text("Тема") }
