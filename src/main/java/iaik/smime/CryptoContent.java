package iaik.smime;

import javax.mail.Part;

/**
 * The common interface of the S/MIME contents (signed, encrypted, PKCS#10)
 * that can be set as content of a JavaMail part.
 */
public interface CryptoContent {

  /**
   * Sets the headers this content needs (for instance Content-Disposition
   * and Content-Transfer-Encoding) on the part that carries it.
   *
   * @param part the part that carries this content
   */
  public void setHeaders(Part part);


  /**
   * Returns the MIME content type of this content.
   *
   * @return the content type, for instance
   *         "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m"
   */
  public String getContentType();

}
