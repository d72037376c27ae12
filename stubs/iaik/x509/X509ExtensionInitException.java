// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509;

/**
 * Signals that an X.509 extension could not be read from its encoding.
 */
public class X509ExtensionInitException extends X509ExtensionException {

  /**
   * Creates the exception.
   * @param message the detail message
   */
  public X509ExtensionInitException(String message) {
    super(message);
  }
}
