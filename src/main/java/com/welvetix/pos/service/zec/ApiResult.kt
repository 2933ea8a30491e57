package com.welvetix.pos.service.zec

/**
 * Base of the results that the server client decodes from the body of a successful response.
 */
abstract class ApiResult
