package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

/**
 * Answer of tap-on-phone/createTerminal. Its callers only check that one came back, so no field
 * is read from it.
 */
@Serializable
class CreateSymbioticActivationTokenResult : ApiResult()
