/*
 * Runs several programs' main methods with System.out redirected into a buffer, then checks the
 * captured text by counting regex matches or matching the whole output. The output helper swaps
 * stdout only while a program runs and restores it in finally, so later tests print normally even
 * if a program throws. The monitor test also depends on wall-clock time and takes at least 30
 * seconds.
 */
package com.ralnotro.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnotro.middleware.activbase.CompartmentalizedMessageRateThrottler;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.compressors.ZlibCompressor;
import com.ralnotro.middleware.monitor.MonitorService;
import com.ralnotro.middleware.system.concurrent.MessageProcessorTest;

/**
 * Runs each self-test program's main as its users start it, and reads what it prints.
 */
public class SelfTestProgramsTest {

    /**
     * A lambda target that can throw checked exceptions, which Runnable cannot.
     */
    private interface Program {
        void run() throws Exception;
    }

    private static String output(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before toString reads it.
        System.setOut(new PrintStream(captured, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /**
     * Counts non-overlapping matches, because each find resumes after the previous match.
     */
    private static int count(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        int count = 0;
        while (matcher.find())
            count++;
        return count;
    }

    @Test
    public void zlibCompressor() throws Exception {
        String output = output(() -> ZlibCompressor.main(new String[0]));
        // The sample line, with input size 59 and compressed size 23, must be printed exactly 10
        // times.
        assertEquals(10, count(output, "Input:59, compressed:23\nAlex Sample Alex Sample Alex Sample Alex Sample Alex Sample\n"));
    }

    @Test
    public void messageTypeTable() throws Exception {
        String output = output(() -> MiddlewareMessageTypes.main(new String[0]));
        assertTrue(output.contains("public final static char UDP_MESSAGE_DATA = 2560;\n"));
    }

    @Test
    public void messageRateThrottler() throws Exception {
        String output = output(() -> CompartmentalizedMessageRateThrottler.main(new String[0]));
        // After trimming, the last line must hold two numbers, and the second may have a decimal
        // part.
        assertTrue(output, output.trim().matches("(?s).*\\n\\d+ \\d+(\\.\\d+)?"));
    }

    @Test
    public void messageProcessor() throws Exception {
        String output = output(() -> MessageProcessorTest.main(new String[0]));
        assertEquals(10, count(output, "produced \\d+\n"));
        // The output must end with the one-million total line followed by a single decimal number
        // line.
        assertTrue(output, output.matches("(?s).*consumed total 1000000\n\\d+\\.\\d+\n"));
    }

    @Test
    public void endPointMonitor() throws Exception {
        long start = System.currentTimeMillis();
        String output = output(() -> MonitorService.main(new String[0]));
        // The monitor's main has to block for at least 30 seconds before returning.
        assertTrue(System.currentTimeMillis() - start >= 30000);
        int reports = count(output, "EndPointStatsMessage: messageCount: \\d+, messageCountLastHigh: \\d+, messageCountHigh: \\d+\\. Ping time: ");
        assertTrue(output, reports >= 5);
        // every report after the first carries a ping of about 20 ms
        assertTrue(output, count(output, "Ping time: 0\\.0[2-4]\\d*\n") >= reports - 1);
    }
}
