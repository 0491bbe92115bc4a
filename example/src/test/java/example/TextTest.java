/*
 * Two JUnit 4 tests: one checks String.join, and the other is ignored and would fail if run.
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Ignore;
import org.junit.Test;

public class TextTest {
    @Test
    public void joins() {
        assertEquals("a-b", String.join("-", "a", "b"));
    }

    @Ignore("shows how an ignored test is reported")
    @Test
    public void notYet() {
        assertEquals("b", "a");
    }
}
