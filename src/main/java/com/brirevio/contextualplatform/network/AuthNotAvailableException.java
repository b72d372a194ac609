package com.brirevio.contextualplatform.network;

/**
 * An exception that is thrown when authorization is not available.
 */
public class AuthNotAvailableException extends RuntimeException
{
    /**
     * Constructor.
     *
     * @param message Error message.
     */
    public AuthNotAvailableException(final String message)
    {
        // The message is passed through unchanged, and as a RuntimeException callers need not
        // declare or catch it.
        super(message);
    }
}
