/*
 * Swaps System.out for an autoflushing in-memory stream, calls main.main with no arguments, and
 * puts the old stream back in the finally block even if main throws. The test passes only if the
 * printed output is exactly sasd followed by the platform line separator.
 */
package queryapi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class MainTest {
    @Test
    public void mainPrintsSasd() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("sasd" + System.lineSeparator(), printed.toString());
    }
}
