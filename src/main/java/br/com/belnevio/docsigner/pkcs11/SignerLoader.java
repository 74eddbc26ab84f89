/*
 * Finds and keeps one ready Signer. searchProvider keeps the current signer if it is still ready.
 * Otherwise it unloads it and tries every library path from SignerLibrary in order, unloading each
 * one that fails. The first ready candidate wins. If none is found it then tries the keystore type
 * names in KEYSTORES. Closing the loader unloads the signer.
 */
package br.com.belnevio.docsigner.pkcs11;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.tinylog.Logger;

public class SignerLoader implements AutoCloseable {

    /**
     * Keystore type names tried with a null library path once no library file works.
     */
    private static final Set<String> KEYSTORES = new HashSet<>();
        
    private Signer signer;
    
    private final String providerName;

    public SignerLoader(String providerName) {
        this.providerName = providerName;
    }
    
    public boolean searchProvider() throws IOException {
        boolean loaded = providerFound();
        if(loaded) return true;
        
        removeCard();
        
        Logger.info("Procurando providers...");
        
        for (SignerLibrary lib : SignerLibrary.getAll()) {
            for (String path : lib.getLibraryPaths()) {
                Signer sig = new Signer(providerName, path);
                if (sig.isReady()) {
                    Logger.info("Provider carregado: {}", path);
                    signer = sig;
                    // Stops the inner loop, and the check below then stops the outer one.
                    break;
                } else {
                    sig.unload();
                }
            }

            if (signer != null) {
                break;
            }
        }
        
        if(signer == null) {
            for (String provider : KEYSTORES) {
                // With a null path, isReady returns true whether or not a terminal is found, so
                // the first name the HashSet yields is normally kept.
                signer = new Signer(provider, null);
                if (signer.isReady()) {
                    Logger.info("Provider carregado: {}", provider);
                    break;
                }
            }
        }
   
        // Rechecked because the fallback loop can leave a signer that is not ready.
        return providerFound();
    }

    public void removeCard() {
        if (signer != null) {
            signer.unload();
            signer = null;
        }
    }

    public boolean providerFound() {
        return (signer != null && signer.isReady());
    }

    public Signer getSigner() {
        return signer;
    }



    @Override
    public void close() throws Exception {
        removeCard();
    }
}
