/*
 * Keeps a four-digit app passcode and draws the screen that either unlocks the app or sets,
 * changes or removes the code. PasscodeScreen holds the typed fields in Compose state and, on
 * submit, launches a coroutine that calls LocalPasscode.unlock or change; any failure is passed to
 * errorText for display. LocalPasscode stores only a random salt and a PBKDF2-HMAC-SHA256 hash in
 * private SharedPreferences. Its enabled and locked flags are Compose state, so screens reading
 * them recompose when they change.
 */
package com.ixviria.messenger

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PasscodeScreen(
    passcode: LocalPasscode,
    setup: Boolean,
    close: () -> Unit = {},
) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var newCode by remember { mutableStateOf("") }
    var repeatCode by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The busy guard stops a second coroutine from starting while the slow hash runs. When turning
    // the code off, the new-code match check is skipped because the new code is not used.
    fun submit(turnOff: Boolean = false) {
        if (busy) return
        if (setup && !turnOff && newCode != repeatCode) {
            error = "Коды не совпадают"
            return
        }
        busy = true
        error = null
        scope.launch {
            try {
                if (!setup) {
                    passcode.unlock(current)
                } else {
                    // takeUnless yields null when turnOff is true, which change treats as removing
                    // the passcode; close runs only if change returns without throwing.
                    passcode.change(current, newCode.takeUnless { turnOff })
                    close()
                }
            } catch (err: Exception) {
                // Cancellation is rethrown so a scope cancelled by the screen leaving composition
                // is not shown as a wrong-code error.
                if (err is CancellationException) throw err
                error = errorText(err)
                // Only the current field is cleared after a failure, so the user retypes it while
                // the new codes stay.
                current = ""
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (setup) {
            Header("Код-пароль", close)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        ) {
            Icon(Icons.Outlined.Lock, null, Modifier.size(36.dp), palette.accent)
            if (!setup) {
                Text("Vova Messenger заблокирован", color = palette.text, style = MaterialTheme.typography.titleLarge)
            }
            // In setup the current field appears only when a code exists, matching change, which
            // checks the current code only when enabled.
            if (!setup || passcode.enabled) {
                PasscodeField(current, { current = it }, if (setup) "Текущий код" else "Код-пароль")
            }
            if (setup) {
                PasscodeField(newCode, { newCode = it }, "Новый код")
                PasscodeField(repeatCode, { repeatCode = it }, "Повторите новый код")
            }
            error?.let { Text(it, color = palette.error) }
            // With no code set, currentOk is true even for an empty field, so a first setup needs
            // only the new and repeated codes.
            val currentOk = !passcode.enabled || LocalPasscode.valid(current)
            Button(
                onClick = { submit() },
                enabled = !busy && currentOk &&
                    (!setup || (LocalPasscode.valid(newCode) && LocalPasscode.valid(repeatCode))),
            ) { Text(if (setup) "Сохранить" else "Разблокировать") }
            if (setup && passcode.enabled) {
                TextButton(
                    onClick = { submit(turnOff = true) },
                    enabled = !busy && currentOk,
                ) { Text("Выключить код-пароль") }
            }
        }
    }
}

@Composable
private fun PasscodeField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
) {
    // Filtering comes before truncation, so pasting "12a345" yields "1234".
    OutlinedTextField(
        value = value,
        onValueChange = { next ->
            // Only ASCII digits, at most four of them.
            onChange(next.filter { it in '0'..'9' }.take(4))
        },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/**
 * The app's passcode on this device: four digits kept only as a salted PBKDF2 hash. When one is set,
 * the app starts locked and locks again whenever it is left.
 */
class LocalPasscode(context: Context) {
    /**
     * enabled is read once here from whether a "hash" entry exists; afterwards only change updates
     * it.
     */
    private val prefs = context.getSharedPreferences("passcode", Context.MODE_PRIVATE)
    var enabled by mutableStateOf(prefs.getString("hash", null) != null); private set
    /**
     * The app starts locked exactly when a code is stored.
     */
    var locked by mutableStateOf(enabled); private set

    /**
     * Locking is a no-op without a code, so locked is never true while enabled is false.
     */
    fun lock() {
        if (enabled) locked = true
    }

    /**
     * On a wrong code this throws and locked stays true.
     */
    suspend fun unlock(code: String) {
        if (!matches(code)) throw IllegalArgumentException("Неверный код-пароль")
        locked = false
    }

    // The current code is checked when one is set; a null next code turns the passcode off.
    suspend fun change(current: String, next: String?) {
        if (enabled && !matches(current)) throw IllegalArgumentException("Неверный текущий код")
        if (next == null) {
            // Both keys are removed together; apply writes in the background, while the state
            // flags change at once.
            prefs.edit().remove("hash").remove("salt").apply()
            enabled = false
        } else {
            require(valid(next)) { "Код-пароль — четыре цифры" }
            // A fresh 16-byte salt on every change means the same four digits produce a different
            // stored hash each time.
            val salt = WireCrypto.randomBytes(16)
            prefs.edit().putString("salt", b64(salt)).putString("hash", b64(hash(next, salt))).apply()
            enabled = true
        }
        // A successful change also unlocks, since the user has just proved or set the code.
        locked = false
    }

    /**
     * Returns false if either stored value is missing. Because valid is checked first, input that
     * is not four digits is rejected without running the hash.
     */
    private suspend fun matches(code: String): Boolean {
        val stored = prefs.getString("hash", null) ?: return false
        val salt = unb64(prefs.getString("salt", null) ?: return false)
        return valid(code) && MessageDigest.isEqual(hash(code, salt), unb64(stored))
    }

    /**
     * The 256-bit key length gives a 32-byte result. The finally block clears the spec's copy of
     * the code even if key derivation throws.
     */
    private suspend fun hash(code: String, salt: ByteArray): ByteArray = withContext(Dispatchers.Default) {
        val spec = PBEKeySpec(code.toCharArray(), salt, 120_000, 256)
        try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
    }

    companion object {
        /**
         * Exactly four ASCII digits: "0420" passes, while "123" or "12a4" fails.
         */
        fun valid(code: String) = code.length == 4 && code.all { it in '0'..'9' }
    }
}
