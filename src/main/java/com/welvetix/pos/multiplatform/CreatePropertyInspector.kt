package com.welvetix.pos.multiplatform

import kotlin.reflect.KProperty

/**
 * Creates a new KPropertyInspector instance for the receiver property
 * */
internal fun <T> KProperty<T?>.createPropertyInspector(): KPropertyInspector<T> = AndroidPropertyInspector(this)
