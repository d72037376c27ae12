package iaik.smime;

import iaik.DebugCMS;

import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A MimeMultipart that can check whether all of its body parts are
 * SMimeBodyParts.
 *
 */

public class SMimeMultipart extends MimeMultipart {

  // force the debug flag to false if run in non debug cms
  private static boolean debug = DebugCMS.getDebugMode();


  /**
   * Updates the headers by calling the inherited implementation.
   */
  protected void updateHeaders() throws MessagingException {
    // Adds no behavior of its own.
    super.updateHeaders();
  }


  /**
   * Check whether all the body parts are of type SMimeBodyPart, else throw
   * exception.
   *
   */
  void checkBodyParts() throws MessagingException {

    // An empty multipart passes. A part that is not a MimeBodyPart fails the cast with
    // ClassCastException rather than MessagingException.
    for (Enumeration en = parts.elements(); en.hasMoreElements();) {
      if (!((MimeBodyPart)en.nextElement() instanceof SMimeBodyPart)) {
        throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
      }
    }
  }


  /**
   * Inherits the JavaMail MimeMultipart constructor.
   *
   */
  public SMimeMultipart(DataSource ds) throws MessagingException {
    super(ds);
  }


  /**
   * Inherits the JavaMail MimeMultipart constructor.
   *
   */
  public SMimeMultipart(String subType) {
    super(subType);
  }


  /**
   * Inherits the JavaMail MimeMultipart constructor.
   *
   */
  public SMimeMultipart() {
    super();
  }

}
