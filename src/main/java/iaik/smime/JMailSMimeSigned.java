package iaik.smime;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;

/**
 * The signature part of a clear-signed (multipart/signed) message: a
 * detached SignedData over the canonical form of the content part.
 *
 * @see SignedContent
 * @see SMimeBodyPart
 */
public class JMailSMimeSigned extends SMimeSigned {

  /**
   * The content part the detached signature covers.
   */
  SMimeBodyPart contentPart;


  /**
   * Digests the canonical form of the content part and writes the
   * ContentInfo holding the detached SignedData to the given stream.
   *
   * @param out The OutputStream this object is to be written to.
   * @exception IOException if the content part cannot be digested or
   *            the SignedData cannot be written
   */
  public void writeTo(OutputStream out) throws IOException {
    // Without a content part no digests are set here, and the SignedData is written with whatever
    // digests it already holds.
    if (contentPart != null) {
      // the content part writes itself in canonical form
      ByteArrayOutputStream canonical = new ByteArrayOutputStream();
      try {
        contentPart.writeTo(canonical);
      } catch (MessagingException ex) {
        throw new IOException("Cannot write content part: " + ex.getMessage());
      }
      // These are exactly the bytes the receiver digests, so they must be the canonical form and
      // not the part as stored.
      byte[] content = canonical.toByteArray();

      AlgorithmID[] digestAlgorithms = getDigestAlgorithms();
      try {
        // Each digest algorithm gets its own digest over the same canonical bytes. All must be set
        // before super.writeTo writes the SignedData.
        for (int i = 0; i < digestAlgorithms.length; i++) {
          setMessageDigest(digestAlgorithms[i],
            securityProvider_.getMessageDigest(digestAlgorithms[i]).digest(content));
        }
      } catch (NoSuchAlgorithmException ex) {
        throw new IOException("No implementation for hash algorithm: " + ex.getMessage());
      }
    }
    super.writeTo(out);
  }


  /**
   * Constructs a new JMailSMimeSigned object.
   *
   * @param is the content to be signed; null if the content part is set
   * @param mode One of EXPLICIT or IMPLICIT
   */
  public JMailSMimeSigned(InputStream is, int mode) {
    super(is, mode);
  }

}
