package com.cleversolutions.internal

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property held through a weak reference: it reads null once the value is collected.
 */
class WeakDelegate<T>(private var ref: WeakReference<T>?) : ReadWriteProperty<Any?, T?> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref?.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Null clears the reference instead of wrapping null; getValue returns null in both cases.
        ref = if (value == null) null else WeakReference(value)
    }
}
