package com.ixviria.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Sign-in, sign-up and password reset, then the mailed code while model.emailChallenge is set. */
@Composable
fun AuthScreen(model: MessengerModel) {
    var mode by rememberSaveable { mutableStateOf(AuthMode.Login) }
    var name by rememberSaveable { mutableStateOf("") }
    var nick by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    val challenge = model.emailChallenge
    // Editing any field clears the last error.
    fun edit(set: (String) -> Unit): (String) -> Unit = { set(it); model.clearAuthError() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Vova Messenger", color = AuthColors.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        if (challenge != null) {
            Text("Код из письма на ${challenge.email}", color = AuthColors.secondary)
            AuthField(code, edit { code = it }, "Код или ссылка из письма")
            if (challenge.recovery) AuthField(newPassword, edit { newPassword = it }, "Новый пароль", secret = true)
            AuthButton("Подтвердить", !model.busy && code.isNotBlank()) { model.verifyEmail(code, newPassword) }
            if (!challenge.recovery) TextButton({ model.resendConfirmation(challenge.email) }, enabled = !model.busy) { Text("Отправить письмо ещё раз", color = AuthColors.secondary) }
            TextButton({ model.closeEmailChallenge() }, enabled = !model.busy) { Text("Закрыть", color = AuthColors.secondary) }
        } else {
            Text(
                when (mode) { AuthMode.Login -> "Вход в Vova ID"; AuthMode.Register -> "Регистрация"; AuthMode.Reset -> "Сброс пароля" },
                color = AuthColors.secondary,
            )
            if (mode == AuthMode.Register) {
                AuthField(name, edit { name = it }, "Имя")
                AuthField(nick, edit { nick = it }, "Ник")
            }
            AuthField(email, edit { email = it }, "Почта")
            if (mode != AuthMode.Reset) AuthField(password, edit { password = it }, "Пароль", secret = true)
            when (mode) {
                AuthMode.Login -> AuthButton("Войти", !model.busy) { model.signIn(email, password) }
                AuthMode.Register -> AuthButton("Создать аккаунт", !model.busy) { model.signUp(name, nick, email, password) }
                AuthMode.Reset -> AuthButton("Прислать код", !model.busy) { model.resetPassword(email) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                AuthMode.entries.filter { it != mode }.forEach { other ->
                    TextButton({ mode = other; model.clearAuthError() }) {
                        Text(when (other) { AuthMode.Login -> "Вход"; AuthMode.Register -> "Регистрация"; AuthMode.Reset -> "Забыли пароль?" }, color = AuthColors.secondary)
                    }
                }
            }
            if (mode == AuthMode.Login) TextButton({ model.resendConfirmation(email) }, enabled = !model.busy) { Text("Письмо не пришло?", color = AuthColors.secondary) }
        }
        model.authError?.let { Text(it, color = AuthColors.error) }
        if (model.canRetryRestore) AuthButton("Повторить", !model.busy) { model.retryRestore() }
    }
}

@Composable
private fun AuthField(value: String, onChange: (String) -> Unit, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AuthColors.text, unfocusedTextColor = AuthColors.text, focusedContainerColor = AuthColors.field,
            unfocusedContainerColor = AuthColors.field, unfocusedBorderColor = AuthColors.stroke, focusedLabelColor = AuthColors.secondary,
            unfocusedLabelColor = AuthColors.secondary,
        ),
    )
}

@Composable
private fun AuthButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AuthColors.status, contentColor = AuthColors.text)) { Text(text) }
}
