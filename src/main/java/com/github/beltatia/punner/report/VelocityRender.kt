/*
 * Merges test results into an Apache Velocity template loaded from the classpath and writes the
 * text to the given Writer.
 */
package com.github.beltatia.punner.report

import java.io.Writer

import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader

class VelocityRender(private val output: Writer, private val templateFile: String = "template.vm") : Render {

    override fun process(results: TestResults) {
        // A new engine is configured and initialised on every call; the loader properties must be
        // set before init() to take effect.
        val velocityEngine = VelocityEngine()
        velocityEngine.setProperty("resource.loader", "classpath")
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader::class.java.name)
        velocityEngine.init()
        val template = velocityEngine.getTemplate(templateFile)
        val ctx = VelocityContext()
        ctx.put("results", results)
        template.merge(ctx, output)
        // Flushed but not closed, so the caller still owns the Writer.
        output.flush()
    }

}
