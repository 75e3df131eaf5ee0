package com.pa.common_base.calculators;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Scanner;

/** The calculator pages compute in their own script, which WebView doesn't run here: node runs it. */
public class CalculatorPagesTest {

    @Test
    public void pagesComputeTheirResults() throws Exception {
        Process node = new ProcessBuilder("node", "src/test/js/calculator_pages.js").redirectErrorStream(true).start();
        // The \A delimiter makes next() return the whole merged output as one token, and it is
        // read before waitFor() so a full pipe cannot stall node. It is the failure message if
        // node exits non-zero.
        String output = new Scanner(node.getInputStream()).useDelimiter("\\A").next();
        assertEquals(output, 0, node.waitFor());
    }
}
