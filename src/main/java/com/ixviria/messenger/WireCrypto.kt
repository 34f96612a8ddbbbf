/*
 * Implements end-to-end message encryption using X25519 agreement through the JDK XDH provider,
 * HKDF-SHA256 key derivation, and ChaCha20-Poly1305 sealing with a random 12-byte nonce prepended.
 * A chat uses either a pairwise key, derived from the local secret, the peer's public key and the
 * chat id, or a group key, derived from a shared raw secret and the chat id. Messages travel as
 * JSON with base64 fields. sealFor and openSealed add an ephemeral-key envelope addressed to a
 * recipient's public key, and makeBackup and restoreBackup protect a JSON key set with a key
 * derived from a password.
 */
package com.ixviria.messenger

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object WireCrypto {
    private val random = SecureRandom()
    // DER prefixes that wrap raw 32-byte X25519 keys into X.509 / PKCS#8 encodings.
    private val publicDer = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)
    private val privateDer = byteArrayOf(
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20,
    )
    /**
     * publicKey feeds this fixed 32-byte point into agreement as the peer, so a public key is the
     * same function as a shared secret applied to a different point.
     */
    private val basePoint = ByteArray(32).also { it[0] = 9 }

    fun randomBytes(size: Int = 32): ByteArray = ByteArray(size).also(random::nextBytes)

    fun publicKey(secret: ByteArray): ByteArray = agreement(secret, basePoint)

    private fun agreement(secret: ByteArray, peer: ByteArray): ByteArray {
        require(secret.size == 32 && peer.size == 32)
        val factory = KeyFactory.getInstance("XDH")
        // Raw 32-byte keys are wrapped by concatenating the DER prefixes so the provider can parse
        // them, and the require above rejects any other length.
        val key = factory.generatePrivate(PKCS8EncodedKeySpec(privateDer + secret))
        val publicKey = factory.generatePublic(X509EncodedKeySpec(publicDer + peer))
        val exchange = KeyAgreement.getInstance("XDH")
        exchange.init(key)
        exchange.doPhase(publicKey, true)
        val shared = exchange.generateSecret()
        // An all-zero shared result is rejected with an IllegalStateException instead of being
        // passed on to key derivation.
        check(shared.any { it.toInt() != 0 }) { "Недействительный ключ" }
        return shared
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    // HKDF-SHA256 (extract, then a single expand block).
    private fun derived(raw: ByteArray, salt: ByteArray, info: String): ByteArray {
        val prk = hmac(salt, raw)
        // The info string followed by byte 1 is the first expand block. HMAC-SHA256 yields exactly
        // 32 bytes, which is the key length that open requires.
        return hmac(prk, (info.encodeToByteArray() + byteArrayOf(1)))
    }

    /**
     * Both sides derive the same key, because each combines its own secret with the other's public
     * key. The chat id salts HKDF, so the same pair gets a distinct key in each chat.
     */
    private fun pairKey(secret: ByteArray, peer: String, chat: String): ByteArray =
        derived(agreement(secret, unb64(peer)), chat.encodeToByteArray(), "VovaMessenger-E2E-v2")

    fun callKey(secret: ByteArray, peer: String, chat: String): ByteArray = pairKey(secret, peer, chat)

    private fun groupKey(raw: ByteArray, chat: String): ByteArray =
        derived(raw, chat.encodeToByteArray(), "VovaMessenger-group-v2")

    fun seal(raw: ByteArray, key: ByteArray): ByteArray {
        val nonce = randomBytes(12)
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
        return nonce + cipher.doFinal(raw)
    }

    fun open(blob: ByteArray, key: ByteArray): ByteArray {
        // 28 bytes is the 12-byte nonce plus the 16-byte Poly1305 tag, which is the size of a
        // sealed empty plaintext.
        require(blob.size >= 28 && key.size == 32)
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(blob.copyOfRange(0, 12)))
        return cipher.doFinal(blob.copyOfRange(12, blob.size))
    }

    fun sealMessage(payload: JSONObject, chat: String, secret: ByteArray, peer: String?, group: ByteArray?): String {
        val raw = payload.toString().encodeToByteArray()
        if (peer != null) {
            // The pairwise packet carries the sender's public key in "s" and the recipient's in
            // "r", so openMessage can tell which side of the pair it holds.
            return json("v" to 2, "k" to "p", "s" to b64(publicKey(secret)), "r" to peer,
                "c" to b64(seal(raw, pairKey(secret, peer, chat)))).toString()
        }
        // Without a peer, a group key is required, and a null group key throws
        // IllegalArgumentException.
        val key = requireNotNull(group) { "Нужен ключ группы. Восстановите ключи или откройте приглашение." }
        return json("v" to 2, "k" to "g", "c" to b64(seal(raw, groupKey(key, chat)))).toString()
    }

    /**
     * Any failure, such as bad JSON, a wrong version, a missing group key or no matching secret,
     * is caught and becomes null.
     */
    fun openMessage(body: String, chat: String, secrets: List<ByteArray>, group: ByteArray?): JSONObject? = runCatching {
        val packet = JSONObject(body)
        require(packet.getInt("v") == 2)
        val encrypted = unb64(packet.getString("c"))
        val raw = when (packet.getString("k")) {
            "g" -> open(encrypted, groupKey(requireNotNull(group), chat))
            "p" -> {
                val sender = packet.getString("s")
                val recipient = packet.getString("r")
                // Tries each local secret in turn. If its public key equals the sender, the peer
                // is the recipient, and the reverse also holds, so a sender can read its own
                // messages. Secrets that match neither are skipped, and if none decrypts,
                // firstNotNullOf throws, which is caught above.
                secrets.firstNotNullOf { secret ->
                    val mine = b64(publicKey(secret))
                    val peer = when (mine) { sender -> recipient; recipient -> sender; else -> return@firstNotNullOf null }
                    runCatching { open(encrypted, pairKey(secret, peer, chat)) }.getOrNull()
                }
            }
            else -> error("Неизвестный формат")
        }
        JSONObject(raw.decodeToString())
    }.getOrNull()

    fun sealFor(raw: ByteArray, recipient: String): String {
        val ephemeral = randomBytes()
        val ephemeralPublic = publicKey(ephemeral)
        // The ephemeral public key serves both as the HKDF salt and as field "e", so the recipient
        // can recompute the same key from its identity secret.
        val key = derived(agreement(ephemeral, unb64(recipient)), ephemeralPublic, "VovaMessenger-seal-v2")
        return json("e" to b64(ephemeralPublic), "c" to b64(seal(raw, key))).toString()
    }

    fun openSealed(value: String, identities: List<ByteArray>): ByteArray? = runCatching {
        val root = JSONObject(value)
        val ephemeral = unb64(root.getString("e"))
        val ciphertext = unb64(root.getString("c"))
        // The first identity secret whose derived key passes the Poly1305 check wins. The others
        // fail silently, and if none passes, the result is null.
        identities.firstNotNullOf { secret ->
            runCatching {
                val key = derived(agreement(secret, ephemeral), ephemeral, "VovaMessenger-seal-v2")
                open(ciphertext, key)
            }.getOrNull()
        }
    }.getOrNull()

    private fun passwordKey(password: CharArray, salt: ByteArray): ByteArray {
        // 400,000 iterations of PBKDF2-HMAC-SHA256 yield a 32-byte key. The finally clears the
        // spec's password copy even when derivation throws, while the caller's array is left
        // unchanged.
        val spec = PBEKeySpec(password, salt, 400_000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun makeBackup(keys: JSONObject, password: CharArray): JSONObject {
        val salt = randomBytes(16)
        // A fresh 16-byte salt for each backup is stored beside the body, so restoreBackup can
        // recompute the key from the password alone.
        val body = seal(keys.toString().encodeToByteArray(), passwordKey(password, salt))
        return json("salt" to b64(salt), "body" to b64(body))
    }

    fun restoreBackup(backup: JSONObject, password: CharArray): JSONObject {
        val salt = unb64(backup.getString("salt"))
        val body = unb64(backup.getString("body"))
        // A wrong password fails the tag check in open and throws, because unlike openMessage,
        // nothing here is caught.
        return JSONObject(open(body, passwordKey(password, salt)).decodeToString())
    }

    /**
     * Returns lowercase hex, which is 64 characters for the 32-byte digest.
     */
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray()).joinToString("") { "%02x".format(it) }
}
