package com.ixviria.messenger

import android.content.Context
import android.provider.ContactsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Falls back to the phone number when the contact name is blank.
suspend fun loadContacts(context: Context) = withContext(Dispatchers.IO) { context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")?.use { c -> buildList { while (c.moveToNext()) { val number = c.getString(1) ?: ""; add(LocalContact((c.getString(0) ?: "").ifBlank { number }, number)) } }.distinct() } ?: emptyList() }
