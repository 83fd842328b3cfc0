package com.galridex.reader.models

/** What the API server knows of the device's public address (GET /json); "ip" is read. */
data class IPInfo(val ip: String? = null)
