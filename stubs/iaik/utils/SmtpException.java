// Stand-in for the maker's (IAIK) iaik.utils.SmtpException, written for this project from its callers.
package iaik.utils;

/**
 * Signals that a mail could not be created or sent over SMTP.
 */
public class SmtpException extends Exception {

  /**
   * Creates an SmtpException with the given message.
   *
   * @param msg the error message
   */
  public SmtpException(String msg) {
    super(msg);
  }
}
