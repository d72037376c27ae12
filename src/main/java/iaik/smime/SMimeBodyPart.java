package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * A MimeBodyPart that is written in canonical form (all lines ended by CRLF),
 * the form over which an S/MIME signature is calculated. Use it for the
 * content of a clear-signed (multipart/signed) message and for the parts of
 * an SMimeMultipart nested in it.
 *
 * @see SMimeMultipart
 * @see SignedContent
 */
public class SMimeBodyPart extends MimeBodyPart {

  /**
   * Writes this body part in canonical form to the given stream. Parts with
   * binary transfer encoding are written unchanged.
   *
   * @param os the stream to write to
   * @exception IOException if an I/O error occurs
   * @exception MessagingException if the part cannot be written
   */
  public void writeTo(OutputStream os) throws IOException, MessagingException {
    // Converting line ends would alter the bytes of a binary part and so its digest, so such parts
    // are written as stored.
    if ("binary".equalsIgnoreCase(getEncoding())) {
      super.writeTo(os);
      return;
    }
    CrlfOutputStream crlfOut = new CrlfOutputStream(os);
    super.writeTo(crlfOut);
    // Flushed but not closed, so os stays open for the caller.
    crlfOut.flush();
  }


  /**
   * Creates a new, empty SMimeBodyPart.
   */
  public SMimeBodyPart() {
    super();
  }


  /**
   * Creates a new SMimeBodyPart with the given content, to be signed by the
   * given detached signature.
   *
   * @param dh the content of this part
   * @param signedData the detached signature covering this part; it
   *        digests this part when it is written
   * @exception MessagingException if the content cannot be set
   */
  public SMimeBodyPart(DataHandler dh, JMailSMimeSigned signedData) throws MessagingException {
    super();
    setDataHandler(dh);
    // signedData must not be null. From now on, writing signedData digests this part; a part later
    // built with the same signedData replaces this one.
    signedData.contentPart = this;
  }

}
