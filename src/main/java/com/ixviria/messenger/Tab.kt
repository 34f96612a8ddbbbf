package com.ixviria.messenger

enum class Tab { Chats, Contacts, Settings }
