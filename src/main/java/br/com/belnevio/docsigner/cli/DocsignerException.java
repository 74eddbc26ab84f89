/*
 * Carries one of a fixed set of failure kinds: the message is the code's name, and getValue gives
 * the number used as the process exit status.
 */
package br.com.belnevio.docsigner.cli;

/** Error of a command. Its code is the exit code of the program. */
public class DocsignerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Values run from 1 to 8, leaving 0 for a successful run, which is what the tests expect on
     * success.
     */
    public enum Code {
        LIBRARY_ERROR(1),
        TOKEN_NOT_FOUND(2),
        PARAMETER_MISSING(3),
        INVALID_PASSWORD(4),
        INVALID_CERTIFICATE(5),
        INVALID_DOCUMENT(6),
        INPUT_ERROR(7),
        SIGNING_ERROR(8);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Code code;

    public DocsignerException(Code code) {
        super(code.name());
        this.code = code;
    }

    public DocsignerException(Code code, Throwable cause) {
        super(code.name(), cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
