/*
 * Checked exception for handler failures, carrying a message, a cause, or both.
 */
package com.motorola.httpserver.handlers;

public class HandlerException extends Exception
{
    private static final long serialVersionUID = 1L;

    HandlerException()
    {
    }

    public HandlerException(String err)
    {
        super(err);
    }

    public HandlerException(String err, Throwable t)
    {
        super(err, t);
        mRootCause = t;
    }

    public HandlerException(Throwable t)
    {
        super(t);
        mRootCause = t;
    }
    /**
     * Field initializers run before each constructor body wherever the field is declared, so this
     * null never overwrites a cause that a constructor set.
     */
    private Throwable mRootCause = null;
}
