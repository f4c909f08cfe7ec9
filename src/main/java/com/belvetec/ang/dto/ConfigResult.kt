package com.belvetec.ang.dto

/**
 * Result of building a core config: status false means no usable config, content holds the JSON.
 */
data class ConfigResult(
    var status: Boolean,
    var content: String = ""
)
