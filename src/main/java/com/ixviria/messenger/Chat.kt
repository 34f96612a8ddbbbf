/*
 * Holds one chat's state; every field but id and title has a default, describing a private chat
 * open for posting.
 */
package com.ixviria.messenger

data class Chat(val id: String, val title: String, val peer: Person? = null, val type: String = "private", val unread: Int = 0, val preview: String = "", val time: String? = null, val openKey: String? = null, val sealedKey: String? = null, val canPost: Boolean = true, val members: Int = 0, val peerReadAt: String? = null)
