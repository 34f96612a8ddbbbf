package com.ixviria.messenger

import android.widget.Magnifier
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's Magnifier throws when a text field's magnifier is dismissed before it was shown, and
 * the throw kills Compose's global snapshot loop for every later test: shown or not, it does nothing here.
 */
@Implements(Magnifier::class)
class ShadowMagnifier {
    @Implementation fun show(x: Float, y: Float) = Unit
    @Implementation fun show(x: Float, y: Float, magnifierX: Float, magnifierY: Float) = Unit
    @Implementation fun dismiss() = Unit
    @Implementation fun update() = Unit
}
