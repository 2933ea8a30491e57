/*
 * Handle to an opened database whose only member is a Statement.
 */
package com.welvetix.pos.service.datastore

interface Database {
    val statement: Statement
}
