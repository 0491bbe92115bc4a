package com.github.beltatia.punner.core

import com.sun.beans.finder.ClassFinder
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

class ObjectInputStreamWithLoader(input: InputStream, private val loader: ClassLoader) : ObjectInputStream(input) {

    /**
     * Classes are looked up through the given loader instead of the stream's default, so objects
     * whose classes only that loader sees can be read.
     */
    override fun resolveClass(classDesc: ObjectStreamClass): Class<*> {
        return ClassFinder.resolveClass(classDesc.name, loader)
    }
}
