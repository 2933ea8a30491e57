/*
 * Serializable Bank list; its snake_case count fields serialize under those exact names.
 */
package com.welvetix.pos.service.zec

import kotlinx.serialization.Serializable

@Serializable
data class ListBanksResult(
    val data: List<Bank>,
    val total_records: Int,
    val total_pages: Int
): ApiResult()
