/*
 * Drives PunnerMojo against a temporary target directory, setting its fields the way Maven injects
 * them, and checks that a failing fixture makes the goal fail and that Markdown, Surefire XML and
 * per-test log reports are written.
 */
package com.github.beltatia.punner.maven

import com.github.beltatia.punner.suite.PlainFixture
import java.io.File
import java.nio.file.Files
import org.apache.maven.model.Build
import org.apache.maven.plugin.MojoFailureException
import org.apache.maven.project.MavenProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PunnerMojoTest {
    @Test
    fun goalRunsFixturesInWorkersWritesReportsAndFailsOnAFailure() {
        val target = Files.createTempDirectory("punner-mojo").toFile()
        val project = MavenProject()
        project.build = Build().apply {
            outputDirectory = File(target, "classes").path
            // Points the test classes at wherever PlainFixture was compiled, so the goal scans
            // real fixture classes; the reports land under target/punner-reports, beside the
            // classes directory.
            testOutputDirectory = File(PlainFixture::class.java.protectionDomain.codeSource.location.toURI()).path
        }
        val mojo = PunnerMojo()
        // Set as Maven injects them.
        mapOf("parallelLevel" to "2", "overrideDefault" to true, "project" to project,
                "includes" to listOf("*PlainFixture*"), "excludes" to listOf("*.excluded")).forEach { (name, value) ->
            PunnerMojo::class.java.getDeclaredField(name).apply { isAccessible = true }.set(mojo, value)
        }

        val error = try {
            mojo.execute()
            null
        } catch (e: MojoFailureException) {
            e
        }
        assertEquals("Unit test failed.", error?.message)

        val reports = File(target, "punner-reports")
        val name = PlainFixture::class.java.name
        assertTrue(File(reports, "report.md").readText().contains("| fails | FAILURE |"))
        // The three tests are passes, fails and ignored; the *.excluded pattern drops excluded, so
        // its throw never counts.
        assertTrue(File(reports, "TEST-$name.xml").readText().contains("errors=\"0\" failures=\"1\" name=\"$name\" skipped=\"1\" tests=\"3\""))
        // Each method's standard output goes to its own logs/<class>.<method>.log file.
        assertTrue(File(reports, "logs/$name.passes.log").readText().contains("printed by PlainFixture.passes"))
    }
}
