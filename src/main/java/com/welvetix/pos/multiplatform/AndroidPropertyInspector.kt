package com.welvetix.pos.multiplatform

import kotlin.reflect.KClassifier
import kotlin.reflect.KProperty

/**
 * Exposes a property's reflection metadata, reading nullability and classifier from its return
 * type on each access; the stored property is cast from KProperty<T?> to KProperty<T> unchecked.
 */
internal class AndroidPropertyInspector<T>(property: KProperty<T?>) : KPropertyInspector<T> {

    override val isNullable: Boolean
        get() = property.returnType.isMarkedNullable

    @Suppress("UNCHECKED_CAST")
    override val property: KProperty<T> = property as KProperty<T>

    override val classifier: KClassifier?
        get() = property.returnType.classifier

}
