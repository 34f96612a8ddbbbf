/*
 * Owns a MessengerModel bound to viewModelScope and switches its visibility off when the ViewModel
 * is cleared.
 */
package com.ixviria.messenger

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

internal class MessengerViewModel(context: Context, demo: Boolean) : ViewModel() {
    val model = MessengerModel(context, viewModelScope, demo)

    override fun onCleared() {
        model.visibility(false)
    }
}
