/*
 * Lists the theme choices, each carrying a Russian title string.
 */
package com.ixviria.messenger

enum class Appearance(val title: String) {
    System("Как в системе"),
    Light("День"),
    Dark("Ночь"),
}
