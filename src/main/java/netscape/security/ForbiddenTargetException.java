/*
 * An unchecked exception with no extra state: both constructors only pass through to
 * RuntimeException.
 */
package netscape.security;

public final class ForbiddenTargetException extends RuntimeException
{
    public ForbiddenTargetException()
    {
        super();
    }

    public ForbiddenTargetException(String message)
    {
        super(message);
    }
}
