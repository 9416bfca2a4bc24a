package app.api

/** The remote config: the banner page (tag), the macro in it that an ad replaces, and whether ads are on. */
data class Configuration(
    val tag: String?,
    val macro: String?,
    val enabled: Boolean?,
)
