@file:JvmName("ExecutorKt")

package com.github.beltatia.punner.suite

import java.util.regex.Pattern

private val coreBasedPattern = Pattern.compile("([\\d]+)[cC]")
/**
 * "2c" means twice the core count, e.g. 8 with 4 cores; any other value must be a plain integer.
 */
fun getParallel(value: String): Int {
    val matcher = coreBasedPattern.matcher(value)
    if (matcher.matches()) {
        return matcher.group(1).toInt() * Runtime.getRuntime().availableProcessors()
    } else {
        return value.toInt()
    }
}
