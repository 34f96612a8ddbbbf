package com.ixviria.messenger

/**
 * The global search's kind filter, one entry per kind of message the app sends.
 */
enum class SearchKind(val title: String) {
    All("Все"),
    Text("Текст"),
    Photos("Фото"),
    Files("Файлы"),
    Voice("Голосовые"),
    Video("Видео"),
    Polls("Опросы");

    fun matches(message: Message): Boolean {
        val voice = MessageFormat.voiceSeconds(message.body) != null
        val video = MessageFormat.videoSeconds(message.body) != null
        val photo = message.attachments.isNotEmpty() && message.attachments.all(::isPhoto)
        return when (this) {
            All -> true
            Text -> message.getSimpleText()
            Photos -> photo && !voice && !video
            Files -> message.attachments.isNotEmpty() && !photo && !voice && !video
            Voice -> voice
            Video -> video
            Polls -> MessageFormat.poll(message.body) != null
        }
    }
}
