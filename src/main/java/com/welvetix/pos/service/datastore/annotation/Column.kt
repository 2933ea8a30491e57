package com.welvetix.pos.service.datastore.annotation

/**
 * Declares the entity column properties.
 *
 * @property name name of the column for the entity property
 * @property primaryKey whether the column is a primary key
 * @property unique whether this column's value should be unique
 */
@MustBeDocumented
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class Column(
    val name: String = "",
    val primaryKey: Boolean = false,
    val unique: Boolean = false
)
