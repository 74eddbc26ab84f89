/*
 * Command-line entry point. Picocli parses the arguments and runs the chosen subcommand through
 * RunLast, exiting with 0 on success. ExceptionHandler receives any failure and turns a
 * DocsignerException code into the process exit status.
 */
package br.com.belnevio.docsigner.cli;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.RunLast;

@Command(
        name = "docsigner-cli",
        subcommands = {
                HelpCommand.class,
                Detect.class,
                Verify.class,
                Sign.class,
                GetInfo.class,
                GetExpirationDate.class,
                GetEncryptedPassword.class
        })
public class App implements Callable<Void> {

    public static void main(String[] args) {
        final CommandLine cmd = new CommandLine(new App());
        cmd.parseWithHandlers(new RunLast().andExit(0), new ExceptionHandler(), args);
    }

    @Override
    public Void call() throws Exception {
        // Runs only when no subcommand is given, so the bare command prints the usage listing of
        // the subcommands.
        new CommandLine(new App()).usage(System.out);
        return null;
    }
}
