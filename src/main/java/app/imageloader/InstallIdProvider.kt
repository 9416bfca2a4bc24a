package app.imageloader

import java.util.UUID

/**
 * The id is not stable, because each call returns a new one, so it must be read once and stored.
 */
object InstallIdProvider {
    /** A new random id; ServiceConfig keeps it as the uid of this install. */
    fun getInstallId(): String = UUID.randomUUID().toString()
}
