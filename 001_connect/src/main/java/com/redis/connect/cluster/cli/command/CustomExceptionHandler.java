/*
 * Prints the message that ConnectExceptionUtils builds for any exception thrown while a command
 * runs, and reports exit code OK.
 */
package com.redis.connect.cluster.cli.command;

import com.redis.connect.utils.ConnectExceptionUtils;

import picocli.CommandLine;

public class CustomExceptionHandler implements CommandLine.IExecutionExceptionHandler {
    public int handleExecutionException(final Exception ex, final CommandLine commandLine,
                                        final CommandLine.ParseResult parseResult) {
        System.out.println(ConnectExceptionUtils.INSTANCE.getErrorMessage(ex));
        // The handled failure is reported to picocli with the zero OK exit code.
        return CommandLine.ExitCode.OK;
    }
}
