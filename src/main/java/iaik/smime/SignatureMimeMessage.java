/*
 * Parses a MimeMessage from the given stream and keeps an EncryptedContent alongside it, reporting
 * a content type that turns a pkcs7-mime header into the matching pkcs7-signature type.
 */
package iaik.smime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * This MailMessage has the Headers and Body of a MultiPartSignature.
 */

class SignatureMimeMessage extends MimeMessage {
  
  private final EncryptedContent content;
  
  public String getContentType() throws MessagingException {
    String ct = super.getHeader("Content-Type", null);
    if (ct != null && !ct.equals("application/x-pkcs7-mime")
        && !ct.equals("application/pkcs7-mime")) return ct;
    
    if (ct != null && ct.equals("application/pkcs7-mime")) {
      return "application/pkcs7-signature";
    }
    // Reached both for the x-pkcs7-mime header and when no Content-Type header exists, so either
    // case reports "application/x-pkcs7-signature".
    return "application/x-pkcs7-signature";
  }
  
  public SignatureMimeMessage(EncryptedContent content, Session session, 
                                                           InputStream in) throws MessagingException {
    super(session, in);
    this.content = content;
  }
  
}
