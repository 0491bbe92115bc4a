/*
 * Contract for turning a finished run's TestResults into output; ConsoleRender and VelocityRender
 * implement it.
 */
package com.github.beltatia.punner.report

interface Render {
    fun process(results: TestResults)
}
