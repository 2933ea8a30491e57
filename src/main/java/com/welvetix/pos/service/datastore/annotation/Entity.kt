package com.welvetix.pos.service.datastore.annotation

/**
 * Declares that the annotated type represents a row in the database to be
 * managed and persisted.
 *
 * @property tableName name of the table of this entity
 */
@MustBeDocumented
@Target(AnnotationTarget.CLASS)
annotation class Entity(
    val tableName: String = ""
)
