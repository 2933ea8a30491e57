package com.welvetix.pos.multiplatform

import kotlin.reflect.KClassifier
import kotlin.reflect.KProperty

/**
 * Small wrapper for reflection API exposing the metadata of a KProperty
 * */
interface KPropertyInspector<T> {

    /**
     * Property nullability
     * */
    val isNullable: Boolean

    /**
     * Classifier of the property return type
     * */
    val classifier: KClassifier?

    val property: KProperty<T>
}
