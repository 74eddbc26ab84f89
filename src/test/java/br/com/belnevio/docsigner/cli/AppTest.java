/*
 * Tests the command-line program end to end by starting it as a separate process and checking its
 * stdout and exit status. run() builds the java command from the current JVM and class path. Each
 * test checks one command's output, a PDF signed twice, or the exit code a failure gives. The
 * tests rely on the PIN and two identities on the token: FULANO, whose certificate is valid, and
 * BELTRANO, whose certificate is expired.
 */
package br.com.belnevio.docsigner.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.belnevio.docsigner.pkcs11.Signer;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs App's main in a child JVM against the token that stubs/softtoken sets up. */
public class AppTest {

    private static final String PIN = "1234";
    private static final String FULANO = "12345678909";
    private static final String BELTRANO = "98765432100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final class Result {
        int exit;
        String out;
    }

    private static Result run(String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                App.class.getName()));
        command.addAll(List.of(args));
        // Stderr is discarded so that log output cannot disturb the comparisons, which look only
        // at stdout.
        final Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        final Result result = new Result();
        // All of stdout is read before waitFor, so a child that writes a lot cannot block on a
        // full pipe. trim drops the trailing newline.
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
            // Each command must start a line indented by two spaces in the help printed when no
            // arguments are given, a run that also exits 0.
            assertTrue(name, none.out.contains("\n  " + name));
        }
        assertTrue(run("help", "sign").out.contains("Usage: docsigner-cli sign"));
    }

    @Test
    public void detect() throws Exception {
        assertEquals(0, run("detect").exit);
    }

    @Test
    public void verify() throws Exception {
        // The same digits as FULANO in punctuated form, so the test expects the dots and dash to
        // be accepted.
        final Result result = run("verify", "-p", PIN, "-d", "123.456.789-09");
        assertEquals(0, result.exit);
        assertEquals("FULANO DE TAL", result.out);
    }

    @Test
    public void getInfo() throws Exception {
        final Signer signer = new Signer("test", "/usr/lib/softhsm/libsofthsm2.so");
        signer.getAliases(PIN);
        final X509Certificate cert = (X509Certificate) signer.getCertificate("fulano");
        final String subject = cert.getSubjectX500Principal().getName();

        // The expected text is built from the certificate read directly through Signer. The
        // subject stands for both owner and issuer because the test certificate is expected to be
        // self-issued, and the serial number is in hex.
        assertEquals(subject + "; Emissor: " + subject + "; Numero de serie: " + cert.getSerialNumber().toString(16),
                run("getinfo", "-p", PIN, "-d", FULANO).out);
    }

    @Test
    public void getExpirationDate() throws Exception {
        assertTrue(run("getexpirationdate", "-p", PIN, "-d", FULANO).out.startsWith("Expira em:"));
        assertTrue(run("getexpirationdate", "-p", PIN, "-d", BELTRANO).out.startsWith("Certificado expirado em"));
    }

    @Test
    public void getEncryptedPassword() throws Exception {
        final Result encrypted = run("getencryptedpassword", "-p", PIN, "-d", FULANO);
        assertEquals(0, encrypted.exit);
        // The encrypted output of one run is passed back as the password with -c true and must
        // give the same name as the plain PIN.
        assertEquals("FULANO DE TAL", run("verify", "-c", "true", "-p", encrypted.out, "-d", FULANO).out);
    }

    @Test
    public void sign() throws Exception {
        final File input = folder.newFile("input.pdf");
        final Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(input));
        document.open();
        document.add(new Paragraph("Contrato"));
        document.close();
        final File once = new File(folder.getRoot(), "once.pdf");
        final File twice = new File(folder.getRoot(), "twice.pdf");

        assertEquals(0, run("sign", "-p", PIN, "-d", FULANO, "--draw", "--message", "Assinado",
                "--url", "http://localhost/doc", input.getPath(), once.getPath()).exit);
        assertSignatures(once, 1);
        // Signing the already signed file must keep the first signature valid, so twice.pdf is
        // checked for two signatures that both verify.
        assertEquals(0, run("sign", "-p", PIN, "-d", FULANO, "--draw", once.getPath(), twice.getPath()).exit);
        assertSignatures(twice, 2);
    }

    private static void assertSignatures(File file, int count) throws Exception {
        final AcroFields fields = new PdfReader(Files.readAllBytes(file.toPath())).getAcroFields();
        assertEquals(count, fields.getSignatureNames().size());
        for (String name : fields.getSignatureNames()) {
            assertTrue(name, fields.verifySignature(name).verify());
        }
    }

    @Test
    public void errorExitCodes() throws Exception {
        assertEquals(4, run("verify", "-p", "4321", "-d", FULANO).exit);
        assertEquals(5, run("verify", "-p", PIN, "-d", "11122233344").exit);
        // An empty PIN counts as a missing parameter (3), not a wrong password (4).
        assertEquals(3, run("verify", "-p", "", "-d", FULANO).exit);
        // With -c true, a plain PIN is not taken as encrypted text, and the run fails as a wrong
        // password.
        assertEquals(4, run("verify", "-c", "true", "-p", PIN, "-d", FULANO).exit);
        final File out = folder.newFile("out.pdf");
        Files.writeString(out.toPath(), "anterior");
        // A missing input fails as a signing error, and the next line checks that the existing
        // output file was left unchanged.
        assertEquals(8, run("sign", "-p", PIN, "-d", FULANO, "missing.pdf", out.getPath()).exit);
        assertEquals("anterior", Files.readString(out.toPath()));
    }
}
