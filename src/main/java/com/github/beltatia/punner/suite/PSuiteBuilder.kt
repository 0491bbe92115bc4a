/*
 * Keeps JUnit's usual runner-selection chain but swaps in PAnnotatedBuilder, so the annotation
 * step can choose Punner when overrideDefault is set.
 */
package com.github.beltatia.punner.suite

import org.junit.internal.builders.AllDefaultPossibilitiesBuilder
import org.junit.internal.builders.AnnotatedBuilder

class PSuiteBuilder(canUseSuiteMethod: Boolean, private val overrideDefault: Boolean) : AllDefaultPossibilitiesBuilder(canUseSuiteMethod) {
    override fun annotatedBuilder(): AnnotatedBuilder {
        return PAnnotatedBuilder(this, overrideDefault)
    }
}
