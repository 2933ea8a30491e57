/*
 * Declares a common response type that has no members to implement.
 */
package com.welvetix.pos.type

interface ZoopResponse {

}
