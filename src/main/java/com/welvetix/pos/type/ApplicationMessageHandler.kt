/*
 * Contract for receiving application messages, each tagged with a MessageType.
 */
package com.welvetix.pos.type

interface ApplicationMessageHandler {
    suspend fun handle(type: MessageType, text: String)

    enum class MessageType {
        Display,
        Notification,
        Error,
        Unknown
    }
}
