package com.ixviria.messenger

/**
 * The crypto self-check a debuggable build can start: round-trips WireCrypto's private and group
 * messages, sealed keys and key backups, and throws on the first fault.
 */
object ProtocolCheck {
    fun run() {
        val alice = WireCrypto.randomBytes()
        val bob = WireCrypto.randomBytes()
        val eve = WireCrypto.randomBytes()
        val bobPublic = b64(WireCrypto.publicKey(bob))
        val chat = "check-chat"
        val payload = json("text" to "Проверка")

        val private = WireCrypto.sealMessage(payload, chat, alice, bobPublic, null)
        check(WireCrypto.openMessage(private, chat, listOf(alice), null)?.string("text") == "Проверка") { "Отправитель не читает своё сообщение" }
        check(WireCrypto.openMessage(private, chat, listOf(bob), null)?.string("text") == "Проверка") { "Получатель не читает сообщение" }
        check(WireCrypto.openMessage(private, chat, listOf(eve), null) == null) { "Чужой ключ читает личное сообщение" }
        check(WireCrypto.openMessage(private, "other-chat", listOf(bob), null) == null) { "Сообщение читается в другом чате" }

        val group = WireCrypto.randomBytes()
        val sealed = WireCrypto.sealMessage(payload, chat, alice, null, group)
        check(WireCrypto.openMessage(sealed, chat, listOf(bob), group)?.string("text") == "Проверка") { "Групповое сообщение не читается" }
        check(WireCrypto.openMessage(sealed, chat, listOf(bob), WireCrypto.randomBytes()) == null) { "Чужой ключ группы читает сообщение" }

        val envelope = WireCrypto.sealFor(group, bobPublic)
        check(WireCrypto.openSealed(envelope, listOf(eve, bob))?.contentEquals(group) == true) { "Запечатанный ключ не открывается" }
        check(WireCrypto.openSealed(envelope, listOf(eve)) == null) { "Запечатанный ключ открывается чужим ключом" }

        val keys = json("ids" to org.json.JSONArray(listOf(b64(alice))))
        val backup = WireCrypto.makeBackup(keys, "верный пароль".toCharArray())
        check(WireCrypto.restoreBackup(backup, "верный пароль".toCharArray()).toString() == keys.toString()) { "Резервная копия не восстанавливается" }
        check(runCatching { WireCrypto.restoreBackup(backup, "неверный пароль".toCharArray()) }.isFailure) { "Резервная копия открывается неверным паролем" }
    }
}
