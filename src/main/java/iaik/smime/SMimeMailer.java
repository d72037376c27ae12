package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.security.random.SecRandom;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The SMimeMailer provides an easy way to send S/MIME encoded eMails with
 * your program.
 * At this time only S/MIME encrypted mails are supported; the programmer
 * may add more elements (mail headers...) to the mail.
 *
 * @see iaik.utils.SmtpMailer
 */
public class SMimeMailer extends SmtpMailer {

  X509Certificate certificates[];
  SignerInfo signerInfo;
  SecureRandom random;
  int type;
  int keyLength;
  AlgorithmID encryptionAlgorithm;
  /**
   * Created in the constructor. setFrom, addTo, addCc and addBcc append to it in call order.
   */
  Vector recipientInfos;
  /**
   * Lines stored here are written inside the encrypted content, after the superclass headers. They
   * are not outer mail headers.
   */
  Vector additionalFields = new Vector();

  /**
   * Type of S/MIME eMail to be created: signed and encrypted
   */
  public final static int SIGNED_AND_ENCRYPTED = 0x03;

  /**
   * Type of S/MIME eMail to be created: signed
   */
  public final static int SIGNED = 0x02;

  /**
   * Type of S/MIME eMail to be created: encrypted only
   */
  public final static int ENCRYPTED = 0x01;


  /**
   * Returns a String representation of this SMimeMailer object.
   *
   * @return The String representation of this SMimeMailer object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("S/MIME EMail type: ");
    // The type is not checked in the constructor, so any value other than the three constants
    // prints as undefined.
    switch(type) {
      case SIGNED: sb.append("SIGNED\n"); break;
      case ENCRYPTED: sb.append("ENCRYPTED\n"); break;
      case SIGNED_AND_ENCRYPTED: sb.append("SIGNED_AND_ENCRYPTED\n"); break;
      default: sb.append("undefined\n");
    }

    sb.append("Content encryption algorithm: ");
    sb.append((encryptionAlgorithm == null ? "not set" : encryptionAlgorithm.getName()) + "\n");
    sb.append("Key length [bits]: " + keyLength + "\n\n");

    sb.append(super.toString());

    return sb.toString();
  }


  /**
   * Set the SecureRandom implementation to be used to generate randomness (for the
   * generation of Message-IDs).
   *
   * @param rnd Your (hopefully) secure implementation of a random number generator
   *            for cryptographical purposes.
   */
  public void setSecureRandom(SecureRandom rnd) {
    // Used only for the Message-ID. If none is set, sendMail installs SecRandom.getDefault() on
    // first use.
    random = rnd;
  }


  /**
   * Sets the sender of the mail and adds the sender as a recipient of the
   * encrypted mail.
   *
   * @param name   The name of the sender of the eMail.
   * @param mailAddress  The mailAddress of the sender of the eMail.
   * @param cert  The sender's X509Certificate.
   * @param keyEncryptionAlgorithm The key-encryption algorithm used for the
   *                        sender's KeyTransRecipientInfo.
   */
  public void setFrom(String name, String mailAddress, X509Certificate cert,
                      AlgorithmID keyEncryptionAlgorithm) {

    // The sender also gets a KeyTransRecipientInfo, so the sender's own key can decrypt the sent
    // mail.
    super.setFrom(name, mailAddress);

    // sender is also ("sender") recipient
    recipientInfos.addElement(new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
  }


  /**
   * Set the encryption algorithm and keylength to be used for S/MIME ENCRYPTED
   * and S/MIME SIGNED AND ENCRYPTED Mail.
   *
   * @param encryptionAlgo   The content encryption algorithm used to encrypt the
   *                         eMail's data.
   * @param keyLength        The length of the symmetric key to be used for the
   *                         encryption.
   */
  public void setEncryption(AlgorithmID encryptionAlgo, int keyLength) {
    // Not validated. If never set, sendMail passes a null algorithm and a key length of 0 to
    // SMimeEncrypted.
    this.encryptionAlgorithm = encryptionAlgo;
    this.keyLength = keyLength;
  }


  /**
   * Sends the mail. Only ENCRYPTED mails are supported; for any other type
   * an SmtpException is thrown.
   *
   * @exception SmtpException Will be thrown if an error occurs
   *                          creating the mail.
   */
  public boolean sendMail() throws SmtpException {

    try {
      switch(type) {
        // Headers and body are first written into memory. This plaintext becomes the content that
        // gets encrypted.
        case ENCRYPTED: ByteArrayOutputStream ba = new ByteArrayOutputStream();
                        // Auto-flush is on, so each println reaches the byte buffer before it is
                        // read back.
                        PrintWriter pw = new PrintWriter(ba, true);

                        super.writeHeaders(pw);
                        // Fields added through this class's addAdditionalField, including the Date
                        // line, end up inside the encrypted part.
                        for (int i = 0; i < additionalFields.size(); i++) {
                          pw.println(additionalFields.elementAt(i));
                        }
                        super.writeBody(pw);

                        // The whole message is held in memory. The content-encryption key is
                        // created here with keyLength bits.
                        SMimeEncrypted sEncrypted = new SMimeEncrypted(new ByteArrayInputStream(ba.toByteArray()), encryptionAlgorithm, keyLength);

                        // Recipient infos are passed in the order they were added.
                        RecipientInfo [] rs = new RecipientInfo[recipientInfos.size()];
                        recipientInfos.copyInto(rs);
                        sEncrypted.setRecipientInfos(rs);
                        if (random == null) random = SecRandom.getDefault();

                        ByteArrayOutputStream encryptedOutput = new ByteArrayOutputStream();
                        // Uses the 2048-byte default block size.
                        sEncrypted.writeTo(encryptedOutput);

                        byte [] encPart;
                        // the enveloped data becomes the base64 encoded mail text
                        encPart = Util.Base64Encode(encryptedOutput.toByteArray());
                        // Base64 output is plain ASCII, so the platform default charset does not
                        // change the text.
                        super.setText(new String(encPart));

                        // add some headers
                        byte[] msgID = new byte[10];
                        // The Message-ID comes from 10 random bytes formatted by Util.toString.
                        random.nextBytes(msgID);
                        msgID = Util.toString(msgID).getBytes();
                        // super.addAdditionalField bypasses this class's override, so these lines
                        // become outer headers rather than encrypted content. The superclass keeps
                        // them, so each call to sendMail appends them again.
                        super.addAdditionalField("Message-ID: <" + new String(msgID) + ">");
                        super.addAdditionalField("MIME-Version: 1.0");
                        super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
                        // The leading tab folds this line into the previous header, as mail header
                        // folding requires. The same applies to the filename line below.
                        super.addAdditionalField("\tname=\"smime.p7m\"");
                        super.addAdditionalField("Content-Transfer-Encoding: base64");
                        super.addAdditionalField("Content-Disposition: attachment;");
                        super.addAdditionalField("\tfilename=\"smime.p7m\"");

                        return super.sendMail();

        // SIGNED and SIGNED_AND_ENCRYPTED end here. The catch below rewraps this exception with an
        // "Encryption Error: " prefix.
        default: throw new SmtpException("At this time only SMIME_ENCRYPTED is implemented.");
      }
    } catch (NoSuchAlgorithmException nsae) {
      throw new SmtpException("Encryption Error: " + nsae.getMessage());
    } catch (Exception e) {
      // Any SmtpException from the superclass's sendMail is also caught here and rewrapped with
      // the same prefix.
      throw new SmtpException("Encryption Error: " + e.getMessage());
    }
  }


  /**
   * Add a TO recipient for the eMail and a KeyTransRecipientInfo
   * for this recipient.
   *
   * @param name The name the recipient should be referred
   *             in mail headers ("To:" field).
   * @param mailAddress The e-mail address of that recipient.
   * @param cert   The receiver's X509Certificate.
   * @param keyEncryptionAlgorithm The recipients's certificate's
   *                        key-encryption algorithm to encrypt the
   *                        content-encryption key.
   */
  public void addTo(String name, String mailAddress, X509Certificate cert,
                                  AlgorithmID keyEncryptionAlgorithm) {

    super.addTo(name, mailAddress);
    recipientInfos.addElement(new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
  }


  /**
   * It is tried to add the correct time to the mail.
   */
  public void addDate(Date date) {
    StringBuffer sb = new StringBuffer();

    sb.append("Date: ");
    // Locale.US keeps English day and month names. The pattern has no zone field, so the offset is
    // appended by hand from the formatter's time zone.
    DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);

    // if timezone is GMT -7h00min at that date, then offset = getTimeZone().getOffset(date)==-25200000
    sb.append(format.format(date));

    // zone offset as +hhmm or -hhmm
    int offsetMinutes = format.getTimeZone().getOffset(date.getTime()) / (1000 * 60);
    sb.append(offsetMinutes < 0 ? " -" : " +");
    offsetMinutes = Math.abs(offsetMinutes);
    // Turns minutes into hhmm digits. Example: -25200000 ms gives -420 minutes, which becomes " -"
    // and 7*100+0 = 700, padded to "-0700". A +330 minute offset gives 530 and prints as "+0530".
    String offset = String.valueOf(offsetMinutes / 60 * 100 + offsetMinutes % 60);
    int count = offset.length();
    // Pads to exactly four digits. A zero offset "0" becomes "0000".
    while (count++ < 4) {
      sb.append("0");      // give 0 ahead
    }
    sb.append(offset);

    // Goes into this class's field list, so for ENCRYPTED mail the Date line sits inside the
    // encrypted content.
    addAdditionalField(sb.toString());
  }


  /**
   * Add a tag with the current date to the mail.
   */
  public void addDate() {
    addDate(new Date());
  }


  /**
   * Add a CC (Carbon Copy) recipient for the current eMail and a
   * KeyTransRecipientInfo for this recipient.
   */
  public void addCc(String name, String mailAddress, X509Certificate cert,
                                  AlgorithmID keyEncryptionAlgorithm) {
    super.addCc(name, mailAddress);
    recipientInfos.addElement(new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
  }


  /**
   * Add a BCC (Blind Carbon Copy) recipient for the current eMail and a
   * KeyTransRecipientInfo for this recipient.
   */
  public void addBcc(String name, String mailAddress, X509Certificate cert,
                                  AlgorithmID keyEncryptionAlgorithm) {
    // The BCC recipient's info is part of the enveloped data that every recipient receives.
    super.addBcc(name, mailAddress);
    recipientInfos.addElement(new KeyTransRecipientInfo(cert, keyEncryptionAlgorithm));
  }


  /**
   * Add an addtional field to the eMail.
   *
   * @param field The additional field to be added to the content headers, i.e.
   *              a line like: "myfield: myldata".
   */
  public void addAdditionalField(String field) {
    additionalFields.addElement(field);
  }


  /**
   * Create a new S/MIME Mailer for the specified SMTP server and
   * type.
   *
   * @param smtpServer The SMTP mailserver that will actually send the mail.
   * @param type  The type of S/MIME mail to be created (one of SIGNED, ENCRYPTED
   *              and SIGNED_AND_ENCRYPTED).
   */
  public SMimeMailer(String smtpServer, int type) {
    super(smtpServer);
    this.type = type;
    // Must exist before any setFrom or addTo call, since those append to it directly.
    recipientInfos = new Vector();
  }

}
