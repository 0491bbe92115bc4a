/*
 * Declares one shared Throwable object with no message or cause.
 */
package com.github.beltatia.punner.core

object NoError : Throwable()
