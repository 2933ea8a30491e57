package com.welvetix.pos.service.network

/**
 * The method an HttpRequest is sent with.
 */
enum class HttpMethod {
    GET, POST, PUT, DELETE, PATCH, TRACE
}
