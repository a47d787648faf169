/*
 * Placeholder 'log' command whose run only prints a hint that more input is required, pointing the
 * user to 'log --help'.
 */
package com.redis.connect.cluster.cli.command.log;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(mixinStandardHelpOptions = true)
@Component
public class LogCommand implements Runnable {
    @Override
    public void run() {
        System.out.println("                      ^ more input required, try 'log --help' for more information");
    }
}
