/*
 * Runs MLCCommandLineServer.main with no arguments while System.out is replaced by a buffer, and
 * restores the real stream in a finally block even if main throws. The output must contain 1 and
 * true on consecutive lines, joined with the platform's line separator.
 */
package com.lorvivia.MLCServer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MLCCommandLineServerTest
{
    @Test
    public void printsTheFirstPartAndThatTheThirdIsEmpty()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            MLCCommandLineServer.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        String nl = System.lineSeparator();
        assertTrue(printed.toString().contains("1" + nl + "true" + nl));
    }
}
