package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

/**
 * The content of an S/MIME encrypted (enveloped-data) message. The content
 * to be encrypted is set with one of the setContent methods, the recipients
 * with addRecipient; the content is encrypted when it is written. A received
 * EncryptedContent is decrypted with decryptSymmetricKey, then getContent
 * gives the decrypted content.
 *
 * @see SMimeEncrypted
 * @see encrypted_content
 */
public class EncryptedContent implements CryptoContent {

  private static final String ENVELOPED_DATA = "enveloped-data";

  DataSource ds;
  String contentType;
  DataHandler dataHandler;
  CryptoContent cryptoContent;
  MimeMessage message;
  SMimeEncrypted encryptedData;
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;
  int keyLength = -1;
  // each element: { certificate, key encryption algorithm }
  Vector recipients = new Vector();


  /**
   * Encrypts the content for all recipients and writes the ContentInfo
   * holding the EnvelopedData to the given stream. A parsed
   * EncryptedContent is written as it was read.
   *
   * @param os the stream to write to
   * @exception MessagingException if the content cannot be encrypted
   * @exception IOException if an I/O error occurs
   */
  public void writeTo(OutputStream os) throws MessagingException, IOException {
    // ds is set only for a parsed instance. Its bytes are copied unchanged, so recipients or
    // algorithm settings have no effect on it. setDataHandler clears ds, which switches back to
    // encrypting.
    if (ds != null) {
      InputStream in = ds.getInputStream();
      try {
        StreamCopier st = new StreamCopier(in, os);
        st.copyStream();
        return;
      } finally {
        in.close();
      }
    }

    if (dataHandler == null) {
      throw new MessagingException("Cannot send message! No data handler available!");
    }

    // The content and its headers become one MIME entity, and that whole entity is what gets
    // encrypted.
    message = new MimeMessage((Session) null);
    message.setDataHandler(dataHandler);
    if (cryptoContent != null) {
      cryptoContent.setHeaders(message);
    }
    // saveChanges fills in the content headers. Message-ID and Mime-Version belong to the outer
    // message, so they are removed from the inner entity.
    message.saveChanges();
    message.removeHeader("Message-ID");
    message.removeHeader("Mime-Version");

    // pipe readable end
    PipedOutputStream pout = new PipedOutputStream();
    // PartWriter writes the entity into pout while SMimeEncrypted reads it from contentIn. Doing
    // both on one thread would block once the pipe buffer is full.
    InputStream contentIn = new PipedInputStream(pout);
    try {
      // A keyLength of -1 selects the algorithm's default key length.
      encryptedData = new SMimeEncrypted(contentIn, encryptionAlgorithm, keyLength);
      for (int i = 0; i < recipients.size(); i++) {
        Object[] recipient = (Object[]) recipients.elementAt(i);
        encryptedData.addRecipient((X509Certificate) recipient[0], (AlgorithmID) recipient[1]);
      }

      // input end must be read from a thread
      PartWriter writer = new PartWriter(message, pout);
      writer.start();

      encryptedData.writeTo(os);
      // The writer thread cannot throw into this thread, so its failure is checked only after the
      // encrypted output has been written.
      if (writer.getException() != null) {
        throw new MessagingException("Cannot write content: " + writer.getException().getMessage());
      }
    } catch (NoSuchAlgorithmException ex) {
      throw new MessagingException(ex.toString());
    } catch (SMimeException ex) {
      throw new MessagingException(ex.toString());
    } finally {
      // Closing the reading end makes a writer still blocked on a full pipe fail rather than wait
      // forever.
      contentIn.close();
    }
  }


  /**
   * Sets the content encryption algorithm and the length of the content
   * encryption key. Default is DES-EDE3-CBC with its default key length.
   *
   * @param algorithm the content encryption algorithm
   * @param keyLength the key length in bits, or -1 for the default length
   */
  public void setEncryptionAlgorithm(AlgorithmID algorithm, int keyLength) {
    encryptionAlgorithm = algorithm;
    this.keyLength = keyLength;
  }


  /**
   * Adds a recipient whose key encrypts the content encryption key
   * (key transport, for instance with AlgorithmID.rsaEncryption).
   *
   * @param cert the recipient's certificate
   * @param keyEncryptionAlgorithm the key encryption algorithm
   */
  public void addRecipient(X509Certificate cert, AlgorithmID keyEncryptionAlgorithm) {
    // Each element holds {certificate, key encryption algorithm}; writeTo reads them back in the
    // order they were added.
    recipients.addElement(new Object[] { cert, keyEncryptionAlgorithm });
  }


  /**
   * Decrypts the content encryption key with the private key of the
   * recipient identified by the given certificate.
   *
   * @param privateKey the recipient's private key
   * @param cert the recipient's certificate
   * @exception InvalidKeyException if the key is not the recipient's key
   * @exception SMimeException if there is no recipient for the certificate
   *            or the key cannot be decrypted
   */
  public void decryptSymmetricKey(Key privateKey, X509Certificate cert)
    throws InvalidKeyException, SMimeException {
    // On received content this must come before getContent, because the decrypted stream is taken
    // from encryptedData.
    encryptedData.decryptSymmetricKey(privateKey, cert);
  }


  /**
   * Sets the given text as plain text content.
   *
   * @param text the text
   */
  public void setText(String text) {
    setDataHandler(new DataHandler(text, "text/plain"));
  }


  /**
   * Sets the content to be encrypted. A CryptoContent (for instance a
   * SignedContent) also sets its headers on the encrypted part.
   *
   * @param obj the content
   * @param type the content type
   */
  public void setContent(Object obj, String type) {
    setDataHandler(new DataHandler(obj, type));
    // This check must follow setDataHandler, which resets cryptoContent to null.
    if (obj instanceof CryptoContent) {
      cryptoContent = (CryptoContent) obj;
    }
  }


  /**
   * Sets the data handler for the content to be encrypted.
   *
   * @param dh the data handler
   */
  public void setDataHandler(DataHandler dh) {
    dataHandler = dh;
    // Clearing ds makes writeTo encrypt the new content instead of copying the parsed bytes.
    ds = null;
    cryptoContent = null;
  }


  /**
   * Returns the content wrapped in a DataHandler; for a received
   * EncryptedContent the decrypted content (decryptSymmetricKey must
   * have been called).
   *
   * @return the data handler of the content
   * @exception MessagingException if the decrypted content cannot be parsed
   */
  public DataHandler getDataHandler() throws MessagingException {
    // The decrypted content is parsed on first use and cached in dataHandler. Later calls return
    // the same handler.
    if ((dataHandler == null) && (encryptedData != null)) {
      message = new SignatureMimeMessage(this, (Session) null, encryptedData.getInputStream());
      dataHandler = message.getDataHandler();
    }
    return dataHandler;
  }


  /**
   * Returns the (decrypted) content as Java object.
   *
   * @return the content
   * @exception MessagingException if the content cannot be parsed
   * @exception IOException if an I/O error occurs
   */
  public Object getContent() throws MessagingException, IOException {
    return getDataHandler().getContent();
  }


  /**
   * Sets the headers of encrypted content: attachment smime.p7m, base64
   * transfer encoding.
   *
   * @param p the part carrying this content
   */
  public void setHeaders(Part p) {
    try {
      p.setDisposition("attachment");
      p.setFileName("smime.p7m");
      p.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      // Part setters throw MessagingException, but setHeaders declares none, so the exception is
      // wrapped as unchecked.
      throw new InternalErrorException(ex);
    }
  }


  /**
   * Returns the content type, for instance
   * "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m".
   *
   * @return the content type
   */
  public String getContentType() {
    return contentType;
  }


  /**
   * Creates a new EncryptedContent; set the content and add the recipients
   * before writing it.
   */
  public EncryptedContent() {
    // The result is "application/<mimeContentType>; smime-type=enveloped-data; name=smime.p7m",
    // where the subtype comes from SMimeParameters.
    ContentType ct = new ContentType("application", SMimeParameters.mimeContentType, null);
    ct.setParameter("smime-type", ENVELOPED_DATA);
    ct.setParameter("name", "smime.p7m");
    contentType = ct.toString();
  }


  /**
   * Creates an EncryptedContent from the enveloped data read from the
   * given DataSource.
   *
   * @param ds the DataSource of an application/pkcs7-mime part
   * @exception IOException if the enveloped data cannot be parsed
   */
  public EncryptedContent(DataSource ds) throws IOException {
    try {
      // The received content type is kept as parsed. A ParseException becomes an IOException
      // because the constructor declares only that.
      contentType = new ContentType(ds.getContentType()).toString();
    } catch (ParseException ex) {
      throw new IOException("Error reading message content.");
    }
    encryptedData = new SMimeEncrypted(ds.getInputStream());
    // ds is set only after parsing has succeeded. It marks this instance as received, so writeTo
    // copies it unchanged.
    this.ds = ds;
  }

}
