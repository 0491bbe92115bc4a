/*
 * Identifies one test method by its class and method name, and derives dotted name forms such as
 * Class.method.
 */
package com.github.beltatia.punner.core

data class TestCase(val testClass: Class<*>, val methodName: String) {
    val packageName = testClass.`package`.name
    val className = testClass.name
    val simpleClassName = testClass.simpleName
    val fullName = "$className.$methodName"
    val shortName = "$simpleClassName.$methodName"
}
