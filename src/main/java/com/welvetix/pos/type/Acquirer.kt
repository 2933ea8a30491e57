/*
 * Names the acquirers the code can target; REDE is the only one.
 */
package com.welvetix.pos.type

enum class Acquirer {
    REDE
}
