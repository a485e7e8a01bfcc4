/*
 * IOException that carries an integer request code alongside the usual message and cause.
 * Constructors without a code leave it at 0.
 */
package com.dallador.zlepseme_cesko.util.exception;

import java.io.IOException;

public class RequestException extends IOException
{
    private int mCode = 0;


    public RequestException()
    {
    }

    public RequestException(String message)
    {
        super(message);
    }

    public RequestException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RequestException(Throwable cause)
    {
        super(cause);
    }

    public RequestException(int code)
    {
        mCode = code;
    }

    public RequestException(String message, int code)
    {
        super(message);
        mCode = code;
    }

    public RequestException(String message, Throwable cause, int code)
    {
        super(message, cause);
        mCode = code;
    }

    public RequestException(Throwable cause, int code)
    {
        super(cause);
        mCode = code;
    }

    @Override
    public String toString()
    {
        // Appends the code to the standard text. For example, new RequestException("failed", 404)
        // prints its class name, then ": failed, code: 404".
        return super.toString() + ", code: " + getCode();
    }

    public int getCode()
    {
        return mCode;
    }
}
