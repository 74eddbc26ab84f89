/*
 * Checks the token password and a document number against the token's certificates, then prints
 * the password encrypted with AesCipher. Detect.execute supplies the signer first. A password
 * flagged as encrypted is decrypted with the same key before use and encrypted again at the end,
 * so the printed value is produced from the plain password. Each failure stops with its own
 * DocsignerException code: a missing option, a password that yields no aliases, no certificate
 * matching the document, or a certificate with no info.
 */
package br.com.belnevio.docsigner.cli;

import br.com.belnevio.docsigner.cli.DocsignerException.Code;
import br.com.belnevio.docsigner.pkcs11.SignerLoader;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.tinylog.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "getencryptedpassword",
        aliases = {"p"},
        description = "Get Encrypted Password")
class GetEncryptedPassword extends Detect {

    @Option(
            names = {"-p", "--password"},
            required = true,
            description = "certificate password")
    protected String password = null;

    @Option(
            names = {"-d", "--document"},
            required = true,
            description = "certificate document")
    protected String document = null;

    // Filled from signer.getInfo only to check that the chosen certificate has readable info; this
    // command does not print it.
    protected String info;

    // A plain string flag: only the exact text true triggers decryption, and values such as TRUE
    // or yes leave the password as given.
    @Option(
            names = {"-c", "--isEncryptedPassword"},
            description = "is encrypted password")
    protected String isEncryptedPassword = null;

    @Override
    protected void execute(SignerLoader loader) throws DocsignerException {
        super.execute(loader);
        Logger.info("Validando password...");
        if (password == null || password.isEmpty() || document == null || document.isEmpty()) {
            throw new DocsignerException(Code.PARAMETER_MISSING);
        }

        String secretKey = "SECRET_KEY_HERE!";

        if ("true".equals(this.isEncryptedPassword)) {
            final AesCipher decrypt = AesCipher.decrypt(secretKey, password);
            this.password = decrypt.getData();
        }

        final Enumeration<String> aliases = signer.getAliases(password);

        // A null or empty alias list for this password is reported as INVALID_PASSWORD.
        if (aliases == null || !aliases.hasMoreElements()) {
            throw new DocsignerException(Code.INVALID_PASSWORD);
        }

        alias = null;
        String aliasAtual = "";
        // Skips aliases with no private key for this password and aliases with no issued-to text.
        // It looks for an issued-to whose part after the first colon has the same digits as the
        // document. For example, document 123.456-7 and issued-to NAME:1234567 both reduce to
        // 1234567.
        while (aliases.hasMoreElements()) {
            aliasAtual = aliases.nextElement();
            Logger.info("Alias: {}", aliasAtual);

            final PrivateKey pk = signer.getPrivateKey(aliasAtual, password);
            if (pk != null) {
                final String issuedTo = signer.getIssuedTo(aliasAtual);
                if (issuedTo == null) {
                    continue;
                }

                final String[] issuedItens = issuedTo.split(":");
                if (issuedItens.length > 1) {
                    final String normalizedDocument = document.replaceAll("[^0-9]", "");
                    final String normalizedItem = issuedItens[1].replaceAll("[^0-9]", "");
                    if (normalizedDocument.equals(normalizedItem)) {
                        alias = aliasAtual;
                        Date certExpiryDate = ((X509Certificate) signer.getCertificate(alias)).getNotAfter();
                        Date today = new Date();
                        // Whole days left, truncated toward zero by integer division by 86,400,000
                        // ms. With 1.5 days left this gives 1, and 10 hours past expiry gives 0,
                        // which still ends the scan. A negative result keeps the alias but goes on
                        // scanning, so a later unexpired match replaces it.
                        long dateDiff = (certExpiryDate.getTime() - today.getTime()) / (1000 * 60 * 60 * 24);
                        if (dateDiff >= 0L) break;
                    }
                }
            }
        }

        if (alias == null) {
            throw new DocsignerException(Code.INVALID_CERTIFICATE);
        }

        Logger.info("Alias com private key: {}", alias);
        info = signer.getInfo(alias);
        if (info == null) {
            throw new DocsignerException(Code.INVALID_CERTIFICATE);
        }

        // Criptografa a senha e printa o resultado na tela
        AesCipher encrypted = AesCipher.encrypt(secretKey, password);
        // Prints the AesCipher result in its string form. Because it is built from the plain
        // password, a password passed with -c true comes out encrypted again with the same key.
        System.out.println(encrypted);
    }
}
