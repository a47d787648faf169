package com.redis.connect.cluster.cli.command;

import com.redis.connect.cluster.cli.command.misc.ExitCommand;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.completer.SystemCompleter;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import picocli.CommandLine;
import picocli.shell.jline3.PicocliCommands;

/**
 * The CLI-only member's shell: the command beans as one picocli tree, read from the terminal by a
 * JLine REPL on its own thread. Each leaf is named after its class without "Command", under the
 * group of its package.
 */
public class ConnectShell {

    static CommandLine commandLine;

    public static void start(ApplicationContext context) throws IOException {
        Terminal terminal = TerminalBuilder.terminal();
        PicocliCommands.PicocliCommandsFactory factory = new PicocliCommands.PicocliCommandsFactory(context.getBean(CommandLine.IFactory.class));
        factory.setTerminal(terminal);
        ConnectCommand connectCommand = context.getBean(ConnectCommand.class);
        commandLine = new CommandLine(connectCommand, factory).addSubcommand("cluster", connectCommand.ClusterCommand)
                .addSubcommand("job", connectCommand.JobCommand).addSubcommand("log", connectCommand.LogCommand)
                .addSubcommand("exit", context.getBean(ExitCommand.class));
        for (Object command : context.getBeansWithAnnotation(CommandLine.Command.class).values()) {
            CommandLine group = commandLine.getSubcommands().get(command.getClass().getPackageName().replaceFirst(".*\\.command\\.?", "").replaceFirst("\\..*", ""));
            if (group != null && group.getCommand() != command) {
                group.addSubcommand(StringUtils.uncapitalize(StringUtils.removeEnd(command.getClass().getSimpleName(), "Command")), command);
            }
        }
        commandLine.setExecutionExceptionHandler(new CustomExceptionHandler());

        SystemCompleter completer = new PicocliCommands(commandLine).compileCompleters();
        completer.compile();
        LineReader reader = LineReaderBuilder.builder().terminal(terminal).completer(completer).build();
        // The shell owns the terminal, so logs go only to the log file from here on.
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).detachAppender("CONSOLE");
        new Thread(() -> {
            while (true) {
                try {
                    // 19 characters, where the groups' usage hints put their caret after the group word.
                    if (!reader.readLine("redis-connect-cli> ").isBlank()) {
                        commandLine.execute(reader.getParsedLine().words().toArray(new String[0]));
                    }
                } catch (UserInterruptException e) {
                    // Ctrl-C drops the line.
                } catch (EndOfFileException e) {
                    commandLine.execute("exit");
                }
            }
        }, "redis-connect-cli").start();
    }
}
