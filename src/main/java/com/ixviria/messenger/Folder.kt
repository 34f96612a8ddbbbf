/*
 * Named set of chat ids grouped under one folder id.
 */
package com.ixviria.messenger

data class Folder(val id: String, val name: String, val chats: Set<String>)
