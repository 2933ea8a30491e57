/*
 * Parameter 30, passing length 8 to the fixed-text base.
 */
package com.welvetix.pos.terminal.abecs

class ABECSMediaFileNameParameter : ABECSFixedTextParameter(30u, 8)
