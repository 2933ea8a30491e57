package com.welvetix.pos.service.zec

import kotlinx.serialization.json.JsonObject

/**
 * The "parameters" object of the api settings, kept whole as the server sends it.
 */
typealias Parameters = JsonObject
