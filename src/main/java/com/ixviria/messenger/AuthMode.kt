/*
 * Enumerates three auth modes: login, registration and reset.
 */
package com.ixviria.messenger

enum class AuthMode {
    Login,
    Register,
    Reset,
}
