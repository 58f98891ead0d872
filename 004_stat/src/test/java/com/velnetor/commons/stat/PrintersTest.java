/*
 * Checks StringsKey value equality and its prepend and append, plus the comma-separated lines that
 * StringPrinter and GaugePrinter pass to their sink.
 */
package com.velnetor.commons.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PrintersTest {
    @Test
    void keysAndPrintedLines() {
        StringsKey key = StringsKey.of("a", "b");
        assertEquals(StringsKey.of("a", "b"), key);
        assertEquals(StringsKey.of("a", "b").hashCode(), key.hashCode());
        assertNotEquals(StringsKey.of("a"), key);
        assertEquals("x,a,b", key.prepend("x").toString());
        assertEquals("a,b,y", key.append("y").toString());

        List<String> lines = new ArrayList<>();
        new StringPrinter(true, lines::add).print("t", StringsKey.of("p"), StringsKey.of("a", null), new long[] {1, 2});
        new StringPrinter(false, lines::add).print("t", null, key, new double[] {1.5, 2});
        new GaugePrinter(lines::add).print("t", new PrintItem(key, new long[] {3, 4}));
        // Per these lines, true puts the title first and false omits it, a null prefix adds
        // nothing, a null key part prints empty, and doubles print with two decimals.
        assertEquals(List.of("t,p,a,,1,2", "a,b,1.50,2.00", "t,a,b,3,4"), lines);
    }
}
