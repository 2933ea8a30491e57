/*
 * Single-method handler that receives UserInput and can be written as a Kotlin lambda.
 */
package com.welvetix.pos.type

import com.welvetix.pos.collection.UserInput

fun interface RequestUserInputHandler {
    fun handle(userInput: UserInput)
}
