package br.com.belnevio.docsigner.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Runs App's main in a child JVM. */
public class AppTest {

    private static final class Result {
        int exit;
        String out;
    }

    private static Result run(String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                App.class.getName()));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final Result result = new Result();
        result.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        result.exit = process.waitFor();
        return result;
    }

    @Test
    public void usage() throws Exception {
        final Result none = run();
        assertEquals(0, none.exit);
        for (String name : new String[] {"help", "detect", "verify", "sign", "getinfo", "getexpirationdate",
            "getencryptedpassword"}) {
            assertTrue(name, none.out.contains("\n  " + name));
        }
        assertTrue(run("help", "sign").out.contains("Usage: docsigner-cli sign"));
    }
}
