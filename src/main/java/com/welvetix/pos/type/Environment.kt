/*
 * The two deployment targets the code can select, Staging and Production.
 */
package com.welvetix.pos.type

enum class Environment {
    Staging, Production
}
