/*
 * Two JUnit 4 tests of integer arithmetic; adds also prints its sum to standard output.
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArithmeticTest {
    @Test
    public void adds() {
        System.out.println("2 + 3 = " + (2 + 3));
        assertEquals(5, 2 + 3);
    }

    @Test
    public void multiplies() {
        assertEquals(6, 2 * 3);
    }
}
