/*
 * Exposes keys and certificates from either a PKCS#11 library or a keystore type named by
 * providerName when no library path is given. The constructor registers a SunPKCS11 provider built
 * from an inline configuration. isReady checks that registration and the card terminals.
 * getAliases lazily creates the KeyStore and logs in with the password, so it must run before
 * getPrivateKey, getCertificateChain or getCertificate, which all read the shared store field. The
 * remaining helpers format fields of the X.509 certificate, and unload removes the provider again.
 */
package br.com.belnevio.docsigner.pkcs11;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.tinylog.Logger;

public class Signer {

    /**
     * Filled with the provider name and the library path, then passed to SunPKCS11 with a "--"
     * prefix so it is read as inline text. It also disables the CKM_SHA1_RSA_PKCS mechanism.
     */
    private static final String CONFIG_SETTINGS_FORMAT = "name = %s\n"
            + "library = %s\n"
            + "attributes = compatibility\n"
            + "disabledMechanisms = {\n"
            + "     CKM_SHA1_RSA_PKCS\n"
            + "}\n"
            + "showInfo = false";
    private static final String KEYSTORE_TYPE = "PKCS11";

    private final String providerName;
    private final String libraryPath;
    private final Provider provider;

    private KeyStore store;
    /**
     * True after the provider is registered with services, or immediately when there is no library
     * path.
     */
    private boolean loaded;

    public Signer(String providerName, String libraryPath) {
        this.providerName = providerName;
        this.libraryPath = libraryPath;
        this.loaded = false;
        this.provider = getProvider();
    }

    /**
     * With a null path it returns null and marks the signer loaded. A missing file returns null
     * and leaves it unloaded. A provider with no services is returned but not added, so loaded
     * stays false.
     */
    private Provider getProvider() {
        if (libraryPath == null) {
            loaded = true;
            return null;
        }
        
        File lib = new File(libraryPath);

        if (!lib.isFile()) {
            return null;
        }

        // Drops any earlier registration under this name, since Security.addProvider ignores a
        // provider whose name is already installed.
        Security.removeProvider("SunPKCS11-" + providerName);
        String p11Settings = String.format(CONFIG_SETTINGS_FORMAT, providerName, libraryPath);

        try {
            Provider prov = Security.getProvider("SunPKCS11").configure("--" + p11Settings);
            if (prov.getServices().size() > 0) {
                Security.addProvider(prov);
                loaded = true;
            }
            return prov;
        } catch (ProviderException ex) {
            Logger.error(ex);
        }

        return null;
    }

    /**
     * Returns true only if the signer is loaded and either a card terminal is listed or no library
     * path was given.
     */
    public boolean isReady() {
        if (!loaded) {
            return false;
        }
        
        try {
            CardTerminals terminals = TerminalFactory.getDefault().terminals();

            if (!terminals.list().isEmpty()) {
                return true;
            }
        } catch (CardException ex) {
            Logger.error(ex);
        }
        return (libraryPath == null);
    }

    public Enumeration<String> getAliases(String password) {
        if (!isReady()) {
            return Collections.enumeration(new ArrayList<>());
        }

        if (store == null) {
            try {
                if(libraryPath == null) {
                    // Without a library path, providerName is used as a KeyStore type.
                    store = KeyStore.getInstance(providerName);
                } else {
                    store = KeyStore.getInstance(KEYSTORE_TYPE, provider);
                }
            } catch (KeyStoreException ex) {
                Logger.warn(ex);
                try {
                    // Falls back to any installed provider that offers the PKCS11 type.
                    store = KeyStore.getInstance(KEYSTORE_TYPE);
                } catch (KeyStoreException kex) {
                    Logger.error(kex);
                }
            }
        }

        try {
            // Loading with a null stream and the password logs in to the token. A store still null
            // after the failed lookups surfaces here as the caught NullPointerException.
            store.load(null, password.toCharArray());

            try {
                return store.aliases();
            } catch (KeyStoreException ex) {
                Logger.error(ex);
            }

        } catch (IOException | NoSuchAlgorithmException | CertificateException | NullPointerException ex) {
            Logger.error(ex);
        }
        return Collections.enumeration(new ArrayList<>());
    }

    public PrivateKey getPrivateKey(String alias, String password) {
        PrivateKey key = null;

        try {
            // Returns null on any error, including a missing alias, since the cast leaves a null
            // key and the log call then throws.
            key = (PrivateKey) store.getKey(alias, password.toCharArray());
            Logger.info("Key: {}", key.getAlgorithm());
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | NullPointerException ex) {
            Logger.error(ex);
        }

        return key;
    }

    public Certificate[] getCertificateChain(String alias) {
        try {
            return store.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            Logger.error(ex);
        }
        return new Certificate[0];
    }

    public Certificate getCertificate(String alias) {
        try {
            return store.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.error(ex);
        }
        return null;
    }

    public String getInfo(String alias) {
        X509Certificate certificate = (X509Certificate) getCertificate(alias);
        if (certificate != null) {
            StringBuilder builder = new StringBuilder(certificate.getSubjectX500Principal().getName());
            builder.append("; Emissor: ");
            builder.append(certificate.getIssuerX500Principal().getName());
            // The serial number is printed in hexadecimal.
            builder.append("; Numero de serie: ").append(certificate.getSerialNumber().toString(16));
            return builder.toString();
        }
        return null;
    }
    
    public String getSerialNumber(String alias) {
        X509Certificate certificate = (X509Certificate) getCertificate(alias);
        if (certificate != null) {
            return certificate.getSerialNumber().toString(16);
        }
        return null;
    }

    public String getSubject(String alias) {
        X509Certificate certificate = (X509Certificate) getCertificate(alias);
        if (certificate != null) {
            return certificate.getSubjectX500Principal().getName();
        }
        return null;
    }

    public String getIssuedTo(String alias) {
        String subject = getSubject(alias);
        if (subject != null) {
            String[] subjectItens = subject.split(",");
            // The subject is split at the first comma, so "CN=Ana,O=Org" yields "Ana".
            String issuedTo = subjectItens[0]; // CN=...,OU=...,O=...,L=...,C=...
            return issuedTo.replace("CN=", "");
        }
        return null;
    }

    public void unload() {
        if (provider != null) {
            Security.removeProvider("SunPKCS11-" + providerName);
        }
    }
}
