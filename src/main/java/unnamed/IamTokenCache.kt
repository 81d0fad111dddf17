/*
 * Persists tokens in two SharedPreferences files, with every value sealed by AES-GCM, next to an
 * in-memory cache. openStorage builds a TokenStorage from two KeyProviders, or gives null when
 * either key can't be had. TokenStorage writes each change to both SealedPreferences and reads the
 * primary first. IamTokenCache holds the map, the load flags, the listeners and an unbounded queue
 * of TokenChange entries.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.Channel
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class IamTokenCache {
    val tokens = mutableMapOf<String, String>()
    var storageAvailable = false
    var loaded = false
    val loadListeners = mutableListOf<(Boolean) -> Unit>()
    /**
     * Unbounded, so trySend accepts every queued change until the channel is closed.
     */
    val pendingWrites = Channel<TokenChange>(Channel.UNLIMITED)

    companion object {
        /** Null when a key provider can't give its key. */
        fun openStorage(context: Context, storageName: String, keys: KeyProvider, secrets: KeyProvider): TokenStorage? =
            try {
                TokenStorage(
                    SealedPreferences(context.getSharedPreferences("$storageName.primary", Context.MODE_PRIVATE), keys.key()),
                    SealedPreferences(context.getSharedPreferences("$storageName.secondary", Context.MODE_PRIVATE), secrets.key()),
                )
            } catch (e: Exception) {
                null
            }
    }
}

class TokenChange(val name: String, val value: String?)

class TokenStorage(val primary: SealedPreferences, val secondary: SealedPreferences) {
    /**
     * A primary entry that fails to open throws StorageException instead of falling back to the
     * secondary copy.
     */
    fun read(name: String): ByteArray? = synchronized(this) { primary.read(name) ?: secondary.read(name) }

    /**
     * Holds the same lock as read, so no read on this instance runs between the two writes.
     */
    fun write(name: String, value: ByteArray?) = synchronized(this) {
        primary.write(name, value)
        secondary.write(name, value)
    }
}

/** Values sealed with AES-GCM under [key], the IV ahead of them. */
class SealedPreferences(private val preferences: SharedPreferences, private val key: SecretKey) {
    val entries: Map<String, *> get() = preferences.all

    fun read(name: String): ByteArray? {
        val sealed = Base64.getDecoder().decode(preferences.getString(name, null) ?: return null)
        return try {
            // Bytes 0 to 11 are the IV and the rest is ciphertext plus the 16-byte tag. A 1-byte
            // value is therefore stored as 29 bytes, which is 40 Base64 characters.
            cipher(Cipher.DECRYPT_MODE, sealed.copyOf(12)).doFinal(sealed, 12, sealed.size - 12)
        } catch (e: GeneralSecurityException) {
            throw StorageException(e)
        }
    }

    /** A null [value] removes the entry. */
    fun write(name: String, value: ByteArray?) {
        val sealed = value?.let {
            // A fresh random IV for each write, since GCM must not reuse an IV under one key.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            Base64.getEncoder().encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value))
        }
        preferences.edit().putString(name, sealed).apply()
    }

    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
}

/** Handed in by the app, from its keystore for instance. */
fun interface KeyProvider {
    fun key(): SecretKey
}

class StorageException(cause: Throwable) : Exception(cause)

object AppLogger {
    fun warn(message: String, throwable: Throwable) {
        android.util.Log.w("AppLogger", message, throwable)
    }
}
