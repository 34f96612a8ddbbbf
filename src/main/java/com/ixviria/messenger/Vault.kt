/*
 * Keeps string values in a private SharedPreferences file, encrypted with AES-GCM under a 256-bit
 * key held in the Android keystore. The key is fetched or created lazily on first use, under a
 * lock shared by every instance so that two instances cannot both generate it. write encrypts the
 * value and commits it synchronously, and read reverses this, returning null for a name that was
 * never stored.
 */
package com.ixviria.messenger

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
    /**
     * Reuses the keystore entry under the alias when it exists, and otherwise generates a
     * GCM-only, no-padding key. The first use creates the key, and later uses, including those
     * from new instances, find it.
     */
    private val key: SecretKey by lazy {
        synchronized(keyLock) {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "vova.messenger.vault"
            (store.getKey(alias, null) as? SecretKey) ?: run {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                val spec = KeyGenParameterSpec.Builder(alias, purposes)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build()
                generator.init(spec)
                generator.generateKey()
            }
        }
    }

    // Stored value layout: 12-byte GCM IV followed by ciphertext; the entry name is bound as AAD.
    @Synchronized
    fun read(name: String): String? {
        // A missing name returns null before the key is touched. A value whose tag or name-bound
        // AAD does not match makes doFinal throw instead of returning null.
        val raw = prefs.getString(name, null)?.let(::unb64) ?: return null
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw.copyOfRange(0, 12)))
            updateAAD(name.encodeToByteArray())
            doFinal(raw.copyOfRange(12, raw.size)).decodeToString()
        }
    }

    @Synchronized
    fun write(name: String, value: String?) {
        val edit = prefs.edit()
        if (value == null) {
            edit.remove(name)
        } else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the keystore-backed cipher picks a fresh random IV, which
            // cipher.iv reads back so it can be prepended.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(name.encodeToByteArray())
            edit.putString(name, b64(cipher.iv + cipher.doFinal(value.encodeToByteArray())))
        }
        // commit blocks until the write is done and returns false on failure, which check turns
        // into an IllegalStateException.
        check(edit.commit()) { "Не удалось сохранить защищённые данные" }
    }

    private companion object {
        val keyLock = Any()
    }
}
