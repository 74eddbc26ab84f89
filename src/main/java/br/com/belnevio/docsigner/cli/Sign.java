/*
 * Signs a PDF with the token's certificate. Because this class extends Verify, super.execute first
 * finds the token, checks the password and document, selects the alias and prints the holder name,
 * leaving password, alias, name and document set for this step. It then opens the input file in a
 * Stamper and writes the signed copy to the output path, using the alias's private key and
 * certificate chain. The draw, message and url options are passed through to Stamper.sign.
 */
package br.com.belnevio.docsigner.cli;

import br.com.belnevio.docsigner.cli.DocsignerException.Code;
import br.com.belnevio.docsigner.pdf.Stamper;
import br.com.belnevio.docsigner.pkcs11.SignerLoader;

import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.IOException;

import org.tinylog.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        name = "sign",
        aliases = {"s"},
        description = "Signs a PDF file")
class Sign extends Verify {

    @Option(
            names = {"--draw"},
            description = "draw the signature on the file")
    private boolean draw = false;

    @Option(
            names = {"--message"},
            description = "signature message to write on the file")
    private String message = null;

    @Option(
            names = {"--url"},
            description = "URL to generate a QRCode on the file")
    private String url = null;

    // Positional parameters: INPUT is the first argument and OUTPUT the second, each taking
    // exactly one value.
    @Parameters(
            index = "0",
            arity = "1",
            paramLabel = "INPUT",
            description = "input file")
    private File inputFile = null;

    @Parameters(
            index = "1",
            arity = "1",
            paramLabel = "OUTPUT",
            description = "output file")
    private File outputFile = null;

    @Override
    protected void execute(SignerLoader loader) throws DocsignerException {
        super.execute(loader);
        Logger.info("Realizando assinatura...");

        if (inputFile == null || outputFile == null) {
            throw new DocsignerException(Code.PARAMETER_MISSING);
        }
        Logger.info("Arquivo não-assinado: {}", inputFile.getAbsolutePath());
        Logger.info("Arquivo assinado: {}", outputFile.getAbsolutePath());
        final Stamper stamper;

        // An IOException while opening the input becomes INPUT_ERROR. This is kept apart from
        // SIGNING_ERROR, so the exit code tells a bad input file from a failed signature.
        try {
            stamper = new Stamper(PROVIDER_NAME, inputFile.getAbsolutePath());
        } catch (IOException ex) {
            throw new DocsignerException(Code.INPUT_ERROR, ex);
        }

        try {
            // The private key is fetched again for the alias Verify chose, using the password
            // after any decryption. name is the part of the issued-to text before the first colon.
            stamper.sign(
                    outputFile.getAbsolutePath(),
                    signer.getPrivateKey(alias, password),
                    signer.getCertificateChain(alias),
                    name,
                    document,
                    draw,
                    message,
                    url);
        } catch (DocumentException | IOException ex) {
            throw new DocsignerException(Code.SIGNING_ERROR, ex);
        }
        Logger.info("Assinatura concluída...");
    }
}
