/*
 * Picocli command, built as a Spring bean, whose run only prints a hint that more input is needed
 * and where help lives.
 */
package com.redis.connect.cluster.cli.command.job;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

@Component
@CommandLine.Command(mixinStandardHelpOptions = true)
public class JobCommand implements Runnable {

    @Override
    public void run() {
        System.out.println("                      ^ more input required, try 'job --help' for more information");
    }
}
