/*
 * Callback interface that receives an Option to handle.
 */
package com.welvetix.pos.type

fun interface CardApplicationHandler {
    fun handle(option: Option)
}
