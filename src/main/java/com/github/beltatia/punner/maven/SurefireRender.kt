/*
 * Writes a Surefire-style report pair for each test class found in the results. Each class's
 * results are filtered out, then written as a plain-text summary through ConsoleRender and as a
 * `testsuite` XML document built with DOM. Both files land in `outputDirectory`, named after the
 * class, and existing files are overwritten.
 */
package com.github.beltatia.punner.maven

import com.github.beltatia.punner.core.ResultType
import com.github.beltatia.punner.report.ConsoleRender
import com.github.beltatia.punner.report.Render
import com.github.beltatia.punner.report.TestResults

import java.io.File

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document

/**
 * `outputDirectory` must already exist, because `printWriter` throws when the parent directory is
 * missing.
 */
class SurefireRender(val outputDirectory: File) : Render {
    override fun process(results: TestResults) {
        results.allClasses.forEach { className ->
            val subResults: TestResults = results.data.filterKeys { it.className == className }
                .run { TestResults(this.toMutableMap()) }

            // Writes a banner, then sends each line that ConsoleRender produces for this class
            // into the same writer.
            File(outputDirectory, "$className.txt").printWriter().use {
                it.println("-------------------------------------------------------------------------------")
                it.println("Test set: $className")
                it.println("-------------------------------------------------------------------------------")
                ConsoleRender({ line -> it.println(line); }).process(subResults)
            }

            File(outputDirectory, "TEST-$className.xml").printWriter().use {
                val doc: Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                val root = doc.createElement("testsuite").also { root ->
                    root.setAttribute("tests", subResults.testCount.toString())
                    root.setAttribute("failures", subResults.failureCount.toString())
                    root.setAttribute("errors", subResults.errorCount.toString())
                    root.setAttribute("skipped", subResults.skippedCount.toString())
                    // Scales wall time down by 1000, so 2500 becomes "2.5".
                    root.setAttribute("time", (subResults.wallTime / 1000.0f).toString())
                    root.setAttribute("timeSaved", subResults.timeSaved.toString())
                    root.setAttribute("timeUsed", subResults.timeUsed.toString())
                    root.setAttribute("name", className)
                }
                // Properties come from the first result that was not skipped. If every result was
                // skipped, the `properties` element is still added, but it stays empty.
                doc.createElement("properties").also { properties ->
                    // choose one not skipped test to get  properties
                    subResults.filter { it.type != ResultType.SKIPPED }.firstOrNull()
                        ?.testResultStore?.properties
                        ?.forEach { k, v ->
                            doc.createElement("property").also { property ->
                                property.setAttribute("name", k.toString())
                                property.setAttribute("value", v.toString())
                                properties.appendChild(property)
                            }
                        }
                    root.appendChild(properties)
                }
                // Adds one `testcase` per result after `properties`, keeping that child order. A
                // cost of 1234 is written as "1.234".
                subResults.forEach { testResult ->
                    doc.createElement("testcase").also { testCase ->
                        testCase.setAttribute("classname", className)
                        testCase.setAttribute("name", testResult.testCase.methodName)
                        testCase.setAttribute("time", (testResult.cost().toFloat() / 1000).toString())
                        root.appendChild(testCase)
                    }
                }
                // The root is attached only after all its children are built, so the document has
                // exactly one root element.
                doc.appendChild(root)
                // The UTF-8 declaration matches the writer, since Kotlin's `printWriter` defaults
                // to UTF-8.
                val transformer = TransformerFactory.newInstance().newTransformer().also { t ->
                    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
                    t.setOutputProperty(OutputKeys.INDENT, "yes")
                }
                transformer.transform(DOMSource(doc), StreamResult(it))
            }
        }
    }
}
