package iaik.smime;

import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * The content of an application/pkcs10 message: a DER encoded PKCS#10
 * certification request.
 *
 * @see pkcs10_content
 */
public class PKCS10Content implements CryptoContent {

  byte[] request;


  /**
   * Writes the DER encoded certification request to the given stream.
   *
   * @param os the stream to write to
   * @exception IOException if an I/O error occurs
   */
  public void writeTo(OutputStream os) throws IOException {
    os.write(request);
  }


  /**
   * Returns the DER encoded certification request.
   *
   * @return the encoded request
   */
  public byte[] getEncoded() {
    // Returns the stored array itself, not a copy, so changing it also changes what writeTo
    // writes.
    return request;
  }


  /**
   * Sets the headers of a certification request: attachment smime.p10,
   * base64 transfer encoding.
   *
   * @param p the part carrying this content
   */
  public void setHeaders(Part p) {
    // setHeaders declares no checked exception, so a MessagingException is rethrown unchecked.
    try {
      p.setDisposition("attachment");
      p.setFileName("smime.p10");
      p.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }


  /**
   * Returns the content type "application/pkcs10" (or "application/x-pkcs10"
   * if the old S/MIME content types are used).
   *
   * @return the content type
   */
  public String getContentType() {
    // Only the subtype varies, and it is taken from SMimeParameters.pkcs10Type.
    return "application/" + SMimeParameters.pkcs10Type;
  }


  /**
   * Creates a PKCS10Content carrying the given certification request.
   *
   * @param request the DER encoded PKCS#10 certification request
   */
  public PKCS10Content(byte[] request) {
    this.request = request;
  }


  /**
   * Creates a PKCS10Content from the certification request read from the
   * given DataSource.
   *
   * @param ds the DataSource of an application/pkcs10 part
   * @exception IOException if the request cannot be read
   */
  public PKCS10Content(DataSource ds) throws IOException {
    InputStream in = ds.getInputStream();
    // The stream is closed in finally even when copying fails; request then stays null.
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      StreamCopier st = new StreamCopier(in, bout);
      st.copyStream();
      // The whole request is held in memory.
      request = bout.toByteArray();
    } finally {
      in.close();
    }
  }

}
