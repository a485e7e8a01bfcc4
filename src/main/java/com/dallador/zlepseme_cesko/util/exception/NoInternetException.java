/*
 * IOException signalling that no network connection is available. Every constructor passes
 * straight to IOException, so it can be thrown wherever an IOException is allowed.
 */
package com.dallador.zlepseme_cesko.util.exception;

import java.io.IOException;

public class NoInternetException extends IOException
{

    public NoInternetException()
    {
    }

    public NoInternetException(String message)
    {
        super(message);
    }

    public NoInternetException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NoInternetException(Throwable cause)
    {
        super(cause);
    }
}
