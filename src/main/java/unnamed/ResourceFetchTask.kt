/*
 * Reads a named file's bytes off the calling thread. ResourceFetchTask is a suspend function of a
 * scope that passes its name and LoadSettings to ResourceLoader, which reads from the settings'
 * folder on the IO dispatcher.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Loads the content of [name]; the last two arguments are not read by this job. */
class ResourceFetchTask(
    private val loader: ResourceLoader,
    private val settings: LoadSettings,
    private val name: String,
    fourth: Any?,
    kind: Int,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? = loader.load(name, settings)
}

class ResourceLoader {
    /** The file [name] in the settings' folder, or null when there is none. */
    suspend fun load(name: String, settings: LoadSettings): ByteArray? = withContext(Dispatchers.IO) {
        // A directory or a missing path gives null.
        File(settings.folder, name).takeIf { it.isFile }?.readBytes()
    }
}

class LoadSettings(val folder: File)
