package iaik.cms;

/**
 * Exception for all problems occurring inside the CMS handler.
 *
 */
public class CMSException extends Exception {
    /**
     * Creates a CMSException with the passed detail message.
     *
     * @param message  the appropriate message.
     */
    public CMSException(String message) { super(message); }

    /**
     * Creates a CMSException.
     */
    public CMSException() {}
}
