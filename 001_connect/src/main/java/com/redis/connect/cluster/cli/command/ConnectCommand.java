/*
 * Root picocli command for the shell. It does nothing itself and offers only help options and a
 * clear-screen subcommand, while Spring injects the cluster, job and log command beans into its
 * public fields.
 */
package com.redis.connect.cluster.cli.command;

import com.redis.connect.cluster.cli.command.cluster.ClusterCommand;
import com.redis.connect.cluster.cli.command.job.JobCommand;
import com.redis.connect.cluster.cli.command.log.LogCommand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;
import picocli.shell.jline3.PicocliCommands;

/**
 * The empty name leaves this as an unnamed root, and the standard help options add -h/--help and
 * -V/--version.
 */
@CommandLine.Command(name = "", description = "", mixinStandardHelpOptions = true, subcommands = {
        PicocliCommands.ClearScreen.class
})
@Component
public class ConnectCommand implements Runnable {


    @Autowired
    public ClusterCommand ClusterCommand;
    @Autowired
    public JobCommand JobCommand;
    @Autowired
    public LogCommand LogCommand;
    public void run() {
    }
}
