/*
 * Runs the given block only when constructed with hit false.
 */
package com.github.beltatia.punner.core

class Otherwise(private val hit: Boolean) {
    infix fun otherwise(body: () -> Any) {
        if (!hit) {
            body()
        }
    }
}
