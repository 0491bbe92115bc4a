/*
 * Serializable triple of result type, failure and properties, passed through Java object streams.
 */
package com.github.beltatia.punner.core

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Properties

class TestResultStore(
    val resultType: String,
    val failure: Throwable,
    val properties: Properties
) {
    /**
     * Reads the three objects in the order write emits them; a mismatch throws ClassCastException.
     */
    constructor(input: ObjectInputStream) : this(
        input.readObject() as String,
        input.readObject() as Throwable,
        input.readObject() as Properties
    )

    fun write(output: ObjectOutputStream) {
        output.writeObject(resultType)
        output.writeObject(failure)
        output.writeObject(properties)
    }
}
