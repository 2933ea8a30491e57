package com.welvetix.pos.type

interface CardApplicationHandler {
    fun handle(option: Option)
}
