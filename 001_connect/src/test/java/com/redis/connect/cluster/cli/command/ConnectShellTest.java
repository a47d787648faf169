/*
 * Drives the shell's picocli command line with one command each from the cluster, job and log
 * groups, and compares what each prints on standard output. run swaps System.out for a buffer
 * around one execute call, so only stdout is captured and refusals printed on stderr come back as
 * an empty string.
 */
package com.redis.connect.cluster.cli.command;

import com.redis.connect.ConnectTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Map;

import org.jline.reader.impl.DefaultParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectShellTest {

    @Test
    void shellRunsOneCommandOfEachGroup() throws Exception {
        // The member is started with the "CLI" argument, and the next assertion expects its
        // configuration to report cliOnlyEnabled as true.
        ConnectTestSupport.startMember(Map.of(), "CLI");
        assertTrue(run("cluster getClusterMemberConfiguration -c " + ManagementFactory.getRuntimeMXBean().getName()).contains("\"cliOnlyEnabled\" : true"));
        assertEquals("RootCustomErrorMessage: Job Config for JobName: nosuchjob does not exist", run("job getJobConfiguration -j nosuchjob"));
        assertEquals("\"redis-connect level: INFO\"", run("log listLogLevel -g redis-connect"));
        // -g is required: picocli refuses the line on stderr and the command does not run
        assertEquals("", run("log updateLogLevel -l DEBUG"));
    }

    /** A line as the shell runs it, and what it prints. */
    private static String run(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so every print reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            // DefaultParser splits the line into words, with quoting, as the shell's reader would;
            // 0 is the cursor position.
            ConnectShell.commandLine.execute(new DefaultParser().parse(line, 0).words().toArray(new String[0]));
        } finally {
            // Restored in finally, so a command that throws does not leave stdout redirected for
            // later tests.
            System.setOut(out);
        }
        // trim drops the trailing newline, which is why the expected strings have none.
        return printed.toString().trim();
    }
}
