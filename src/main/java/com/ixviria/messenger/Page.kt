/*
 * Lists navigation pages, each carrying a Russian title string.
 */
package com.ixviria.messenger

/**
 * Declaration order sets ordinal and entries order, so reordering changes any code that relies on
 * either.
 */
enum class Page(val title: String) {
    Profile("Профиль"),
    App("Настройки приложения"),
    Security("Безопасность"),
    Data("Управление данными"),
    Blocked("Чёрный список"),
    Feedback("Обратная связь"),
    Plans("Тариф и кредиты"),
    Catalog("Тарифы"),
    Sessions("Сеансы"),
    Factors("Двухфакторная аутентификация"),
    Reports("Жалобы"),
    BusinessCard("Визитка"),
    Sos("SOS-центр"),
    Passcode("Код-пароль"),
    Calls("Звонки"),
    About("О приложении"),
    Help("Поддержка"),
    Ticket("Обращение"),
    Terms("Условия использования"),
    Privacy("Политика конфиденциальности"),
    GlobalSearch("Поиск в сообщениях"),
    NewChat("Новый чат")
}
