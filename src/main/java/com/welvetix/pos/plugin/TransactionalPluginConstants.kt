/*
 * Declares a singleton object that has no members.
 */
package com.welvetix.pos.plugin

object TransactionalPluginConstants
