package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withPermit

/**
 * Coroutine body shared by three jobs, selected by [kind]:
 * 0 loads the content of several names in parallel and collects the results by name,
 * 1 restores the IAM tokens from storage and then persists every later token change,
 * 2 resolves a workflow body while holding the resolver's permit.
 */
class IamTokenSyncCoroutine private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val context: Context?,
    private val storageName: String?,
) : suspend (CoroutineScope) -> Any? {

    /**
     * Used only for the token job (kind 1). The context and storage name are kept only for this
     * constructor.
     */
    constructor(
        context: Context,
        storageName: String,
        keys: KeyProvider,
        secrets: KeyProvider,
        cache: IamTokenCache,
    ) : this(1, keys, secrets, cache, context, storageName)

    /**
     * Any kind other than 0 or 1 runs the workflow job. Context and storage name stay null here.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) : this(kind, first, second, third, null, null)

    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> loadAll(scope)
        1 -> syncTokens()
        else -> resolveWorkflow()
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun loadAll(scope: CoroutineScope): Map<String, ByteArray?> {
        val names = first as List<String>
        val loader = second as ResourceLoader
        val settings = third as LoadSettings
        // Start every load first, then wait for them in the order of the names.
        val pending = names.associateWith { name ->
            scope.async(block = ResourceFetchTask(loader, settings, name, null, 7))
        }
        // With duplicate names each one starts a load, but only the last load's result is kept.
        return pending.mapValues { it.value.await() }
    }

    private suspend fun syncTokens() {
        val cache = third as IamTokenCache
        val storage = IamTokenCache.openStorage(
            context as Context,
            storageName as String,
            first as KeyProvider,
            second as KeyProvider,
        )

        val restored: List<Pair<String, String>>? = if (storage != null) {
            val names: List<String> = try {
                // Both key sets are listed under the storage lock so a concurrent write cannot
                // change them while they are being read.
                synchronized(storage) {
                    (storage.primary.entries.keys + storage.secondary.entries.keys).toList()
                }
            } catch (e: StorageException) {
                AppLogger.warn("Failed to list IAM tokens; treating storage as empty.", e)
                emptyList()
            }
            names.mapNotNull { name ->
                try {
                    storage.read(name)?.let { bytes -> Pair(name, String(bytes, Charsets.UTF_8)) }
                } catch (e: StorageException) {
                    AppLogger.warn("Failed to read IAM token '$name'; treating it as absent.", e)
                    null
                }
            }
        } else {
            null
        }

        // Tokens already set in memory win over the stored ones.
        val listeners = synchronized(cache) {
            if (restored != null) {
                for ((name, value) in restored) {
                    if (!cache.tokens.containsKey(name)) {
                        cache.tokens[name] = value
                    }
                }
            }
            // This is false only when the storage could not be opened. List or read failures still
            // count as available.
            cache.storageAvailable = restored != null
            cache.loaded = true
            // Listeners are copied and cleared under the lock, then called outside it. Each one
            // runs exactly once.
            cache.loadListeners.toList().also { cache.loadListeners.clear() }
        }
        for (listener in listeners) {
            listener(restored != null)
        }

        // Runs until the channel of token changes is closed.
        for (update in cache.pendingWrites) {
            // Without storage, changes are still taken from the channel but dropped.
            if (storage != null) {
                try {
                    storage.write(update.name, update.value?.toByteArray(Charsets.UTF_8))
                } catch (e: StorageException) {
                    AppLogger.warn("Failed to write IAM token '${update.name}'; it will not survive a restart.", e)
                }
            }
        }
    }

    private suspend fun resolveWorkflow() {
        val resolver = first as WorkflowResolver
        val cache = second as WorkflowCache
        val key = third as String
        // Lookup and loading both run while holding a permit of the resolver's semaphore.
        resolver.workflowLock.withPermit {
            cache.getOrLoad(key, resolver::resolveWorkflowBody)
        }
    }
}
