/*
 * Checks the token sync job against Robolectric SharedPreferences. Changes queued through one
 * cache reach storage and reload into a fresh cache, a failing key provider reports false, and a
 * value sealed under another key doesn't come back. Each sync queues its changes, closes the queue
 * and awaits the job.
 */
package unnamed

import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IamTokenJobTest {
    private val key = KeyProvider { SecretKeySpec(ByteArray(16), "AES") }

    private fun sync(cache: IamTokenCache, keys: KeyProvider = key, vararg changes: TokenChange): List<Boolean> {
        val told = mutableListOf<Boolean>()
        cache.loadListeners += { told += it }
        changes.forEach { cache.pendingWrites.trySend(it) }
        cache.pendingWrites.close()
        // The same provider is always passed for the secondary file, so only the primary key
        // varies between tests.
        runBlocking { async(block = IamTokenSyncCoroutine(RuntimeEnvironment.getApplication(), "iam", keys, key, cache)).await() }
        return told
    }

    @Test
    fun changesSurviveARestartAndMemoryWins() {
        // Trace: a=1, b=2, c=3, then c is removed, so storage holds a and b. Reloading keeps the
        // in-memory "memory" for a, adds b=2, and the listeners hear true once.
        sync(IamTokenCache(), key, TokenChange("a", "1"), TokenChange("b", "2"), TokenChange("c", "3"), TokenChange("c", null))
        val cache = IamTokenCache()
        cache.tokens["a"] = "memory"
        assertEquals(listOf(true), sync(cache))
        assertEquals(mapOf("a" to "memory", "b" to "2"), cache.tokens)
        assertTrue(cache.loaded && cache.storageAvailable)
    }

    @Test
    fun failingKeyProviderDropsWrites() {
        val cache = IamTokenCache()
        assertEquals(listOf(false), sync(cache, { error("no key") }, TokenChange("a", "1")))
        assertFalse(cache.storageAvailable)
    }

    @Test
    fun valueSealedUnderAnotherKeyIsAbsent() {
        sync(IamTokenCache(), { SecretKeySpec(ByteArray(16) { 1 }, "AES") }, TokenChange("a", "1"))
        val cache = IamTokenCache()
        sync(cache)
        assertTrue(cache.tokens.isEmpty() && cache.storageAvailable)
    }
}
