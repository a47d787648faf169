/*
 * Picocli command that prints a farewell line and stops the JVM at once with status zero through
 * Runtime.halt, which runs no shutdown hooks.
 */
package com.redis.connect.cluster.cli.command.misc;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(mixinStandardHelpOptions = true)
@Component
public class ExitCommand implements Runnable {

    @Override
    public void run() {
        System.out.println("Exiting Redis Connect CLI");
        Runtime.getRuntime().halt(0);
    }
}
