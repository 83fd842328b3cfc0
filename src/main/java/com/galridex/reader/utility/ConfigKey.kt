/*
 * Enumerates keys for looking up configured addresses; only BASE_URL exists.
 */
package com.galridex.reader.utility

/** The API addresses AppConfig.getApiUrl gives, by name. */
enum class ConfigKey {
    BASE_URL
}
