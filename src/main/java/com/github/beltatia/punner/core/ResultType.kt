/*
 * The outcome of one test; UNKNOWN is the initial value until a result is set.
 */
package com.github.beltatia.punner.core

enum class ResultType {
    UNKNOWN, SUCCESS, SKIPPED, FAILURE, ERROR
}
