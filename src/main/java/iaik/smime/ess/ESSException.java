package iaik.smime.ess;

import iaik.smime.SMimeException;

/**
 * Thrown to indicate that a ESS operation could not be completed
 * because some required argument was missing, invalid or corrupted. Example:<br>
 * Expected: A X509Certificate or AttributeCertificate<br>
 * Actual: ‒An empty ResponseConf object<br>
 */
public class ESSException extends SMimeException {

  /**
   * Construct an ESSException with the specified detail message.
   *
   * @param s the message detailing the exception condition.
   */
  public ESSException(String s) {
    // Passes the detail message on to SMimeException unchanged.
    super(s);
  }


  /**
   * Constructs an ESSException.
   */
  public ESSException() {
  }

}
