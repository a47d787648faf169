/*
 * Parent command for cluster operations; run alone, it only prints a hint that more input is
 * needed.
 */
package com.redis.connect.cluster.cli.command.cluster;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(mixinStandardHelpOptions = true)
@Component
public class ClusterCommand implements Runnable {


    public void run() {

        System.out.println("                          ^ more input required, try 'cluster --help' for more information");
    }
}
