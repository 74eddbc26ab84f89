/*
 * Looks for a connected token through SignerLoader and keeps its Signer in a field that subclasses
 * use. call opens the loader in try-with-resources and passes it to execute. The other commands
 * override execute and call this version first, so the signer is set before they use it, and all
 * their work runs while the loader is still open.
 */
package br.com.belnevio.docsigner.cli;

import br.com.belnevio.docsigner.cli.DocsignerException.Code;
import br.com.belnevio.docsigner.pkcs11.Signer;
import br.com.belnevio.docsigner.pkcs11.SignerLoader;

import java.io.IOException;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;

@Command(
        name = "detect",
        aliases = {"d"},
        description = "Detect if a token is connected")
class Detect implements Callable<Void> {

    protected static final String PROVIDER_NAME = "ncbcode";

    protected Signer signer;
    protected String alias;

    @Override
    public Void call() throws Exception {
        try (final SignerLoader loader = new SignerLoader(PROVIDER_NAME)) {
            execute(loader);
        }
        return null;
    }

    protected void execute(SignerLoader loader) throws DocsignerException {
        boolean found = false;
        int count = 0;
        // Up to three attempts to find the token provider
        while (count < 3) {
            try {
                found = loader.searchProvider();
                count++;
                if (!found) {
                    Thread.sleep(1500);
                } else {
                    break;
                }
            } catch (InterruptedException | IOException ex) {
                throw new DocsignerException(Code.LIBRARY_ERROR, ex);
            }
        }
        if (!found) {
            throw new DocsignerException(Code.TOKEN_NOT_FOUND);
        }
        signer = loader.getSigner();
    }
}
