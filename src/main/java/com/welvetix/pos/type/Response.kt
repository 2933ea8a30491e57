/*
 * Marker interface extending ZoopResponse with no members of its own.
 */
package com.welvetix.pos.type

interface Response : ZoopResponse
