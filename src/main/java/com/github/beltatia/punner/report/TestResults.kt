/*
 * Aggregates per-test-case results into report figures: counts by result type, summed and
 * wall-clock time, and distinct package and class names. Filtering builds a new TestResults over a
 * copied subset, so its figures come from that subset alone.
 */
package com.github.beltatia.punner.report

import com.github.beltatia.punner.core.ResultType
import com.github.beltatia.punner.core.TestCase
import com.github.beltatia.punner.core.TestResult

class TestResults(val data: MutableMap<TestCase, TestResult> = mutableMapOf()) : Iterable<TestResult> {
    /**
     * Computed on first access; span runs from earliest start to latest stop across all results,
     * and is zero when there are none.
     */
    val wallTime: Long by lazy {
        val start = data.values.map { it.startTime }.minOrNull() ?: return@lazy 0L
        val end = data.values.map { it.stopTime }.maxOrNull() ?: return@lazy 0L
        (end - start)
    }
    /**
     * Total cost beyond elapsed span; costs summing 12 over a wallTime of 7 give 5.
     */
    val timeSaved: Long by lazy { data.values.map { it.cost() }.sum() - wallTime }

    /**
     * These eager values are fixed at construction, so later changes to data do not update them.
     */
    val testCount = data.size
    val successCount = data.values.filter { it.type == ResultType.SUCCESS }.size
    val errorCount = data.values.filter { it.type == ResultType.ERROR }.size
    val failureCount = data.values.filter { it.type == ResultType.FAILURE }.size
    val skippedCount = data.values.filter { it.type == ResultType.SKIPPED }.size
    val unknownCount = data.values.filter { it.type == ResultType.UNKNOWN }.size

    val timeUsed = data.values.map { it.cost() }.sum()

    val allPackages: List<String> by lazy {
        // toSet drops duplicates while keeping first-seen order.
        data.keys.map { it.packageName }.toSet().toList()
    }
    val allClasses: List<String> by lazy {
        data.keys.map { it.testClass.name }.toSet().toList()
    }

    fun getTestResults(prefix: String): TestResults {
        // Matches on the class name prefix, not the package name.
        return TestResults(data.filter { (key, _) -> key.testClass.name.startsWith(prefix) }.toMutableMap())
    }

    fun getClasses(packageName: String): List<String> {
        return data.filter { entry -> entry.key.packageName == packageName }.keys.map { it.className }.toSet().toList()
    }

    override fun iterator(): Iterator<TestResult> {
        return data.values.iterator()
    }

}
