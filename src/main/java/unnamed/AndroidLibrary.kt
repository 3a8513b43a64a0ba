package unnamed

/**
 * Converts [Byte] to its unsigned int value.
 *
 * @receiver [Byte] Received method, contains argument for extension.
 */
fun Byte.version(): Int {
    // Masking drops sign extension, so byte -1 yields 255 instead of -1.
    val version: Int = toInt() and 0xFF
    return version
}
