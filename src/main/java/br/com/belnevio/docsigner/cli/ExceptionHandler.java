/*
 * Picocli execution handler for DocsignerException: it prints the stack trace to the error stream,
 * logs the exception and exits with the numeric value of its code. Any other failure goes to
 * picocli's inherited throwOrExit handling.
 */
package br.com.belnevio.docsigner.cli;

import java.util.List;

import org.tinylog.Logger;

import picocli.CommandLine.DefaultExceptionHandler;
import picocli.CommandLine.ExecutionException;
import picocli.CommandLine.ParseResult;

/** Custom exception handler to exit the execution with error codes. */
public class ExceptionHandler extends DefaultExceptionHandler<List<Object>> {

    @Override
    public List<Object> handleExecutionException(ExecutionException ex, ParseResult parseResult) {
        if (ex.getCause() instanceof DocsignerException) {
            final DocsignerException docEx = (DocsignerException) ex.getCause();
            docEx.printStackTrace(err());
            Logger.error(docEx);
            exit(docEx.getCode().getValue());
        }
        return throwOrExit(ex);
    }
}
