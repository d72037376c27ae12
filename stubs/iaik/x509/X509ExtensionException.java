// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.x509;

/**
 * Signals a problem with an X.509 extension.
 */
public class X509ExtensionException extends Exception {

  /**
   * Creates the exception.
   * @param message the detail message
   */
  public X509ExtensionException(String message) {
    super(message);
  }
}
