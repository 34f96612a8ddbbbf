/*
 * Callback that flips the captured Boolean state on each call, so false becomes true and true
 * becomes false.
 */
package com.ixviria.messenger

private class ExpandedToggle(private val expandedState: androidx.compose.runtime.MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        expandedState.value = !expandedState.value
    }
}
