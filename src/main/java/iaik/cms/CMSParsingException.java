package iaik.cms;

/**
 * Thrown if errors during parsing of a CMS object occur.
 *
 */
public class CMSParsingException extends CMSException {
    /**
     * Creates a CMSParsingException with the passed detail message.
     *
     * @param message  the appropriate message.
     */
    public CMSParsingException(String message) { super(message); }

    /**
     * Creates a CMSParsingException.
     */
    public CMSParsingException() {}
}
