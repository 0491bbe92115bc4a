package com.github.beltatia.punner.core

import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

class ObjectInputStreamWithLoader(input: InputStream, private val loader: ClassLoader) : ObjectInputStream(input) {

    /**
     * Classes are looked up through the given loader instead of the stream's default, so objects
     * whose classes only that loader sees can be read; names it does not know fall back to the
     * stream's own resolution.
     */
    override fun resolveClass(classDesc: ObjectStreamClass): Class<*> {
        return try {
            Class.forName(classDesc.name, false, loader)
        } catch (e: ClassNotFoundException) {
            super.resolveClass(classDesc)
        }
    }
}
