package com.welvetix.pos.service.network

/**
 * build() passes entries on by name.
 */
enum class HttpMethod {
    GET, POST, PUT, DELETE, PATCH, TRACE
}
