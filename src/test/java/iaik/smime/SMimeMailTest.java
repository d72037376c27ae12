/*
 * Round-trips S/MIME content objects through JavaMail and checks what comes back. Each test builds
 * signed, encrypted, receipt or PKCS#10 content and turns it into mail bytes with write, as a sent
 * mail would be. It parses those bytes with read and checks the object that msg.getContent()
 * returns for the mail's Content-Type. Keys and certificates for alice, bob and carol are made
 * once in setUp and shared by all tests. The text and type helpers reduce line ends and headers to
 * values that compare reliably. oldContentTypes changes a global setting and restores it in
 * finally.
 */
package iaik.smime;

import static iaik.TestCerts.alg;
import static iaik.TestCerts.mailbox;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.ObjectID;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.security.dh.ESDHPublicKey;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.MsgSigDigest;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S/MIME mails written with JavaMail and read back through the mailcap content handlers.
 */
public class SMimeMailTest {

  /**
   * TEXT is written with CRLF, while PLAIN is what text() makes of a parsed body, so the
   * comparisons hold whatever line ends the mail carries.
   */
  private static final String TEXT = "Meet me at the usual place at noon.\r\nBring the papers.";
  private static final String PLAIN = "Meet me at the usual place at noon.\nBring the papers.";
  /**
   * BIN holds a zero byte, 0xff and bare LF and CR bytes, so any round trip that altered line ends
   * or treated the data as text would not reproduce it.
   */
  private static final byte[] BIN = { 0, 1, 2, (byte)0xff, 10, 13, 10 };
  /**
   * One Session with empty Properties serves both writing and parsing; no transport is used.
   */
  private static final Session SESSION = Session.getInstance(new Properties());
  private static TestCerts.Entity alice, bob, carol;

  /**
   * Runs once per class, so the three users' keys and certificates are generated a single time for
   * all tests.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    alice = TestCerts.user("Alice", "alice@example.org");
    bob = TestCerts.user("Bob", "bob@example.org");
    carol = TestCerts.user("Carol", "carol@example.org");
  }

  /** A mail carrying the content, written to bytes as it would be sent. */
  private static byte[] write(Object content, String type) throws Exception {
    MimeMessage msg = new MimeMessage(SESSION);
    msg.setContent(content, type);
    // The crypto and receipt content objects add their own S/MIME headers to the message; other
    // content needs none.
    if (content instanceof CryptoContent) {
      ((CryptoContent)content).setHeaders(msg);
    } else if (content instanceof ReceiptContent) {
      ((ReceiptContent)content).setHeaders(msg);
    }
    // saveChanges must run before writeTo, because it fills in headers derived from the content,
    // such as Content-Type and Message-ID.
    msg.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeTo(out);
    return out.toByteArray();
  }

  private static MimeMessage read(byte[] mail) throws Exception {
    // Only headers and raw bytes are read here; the content handler runs on getContent, so handler
    // errors surface there and not in this call.
    return new MimeMessage(SESSION, new ByteArrayInputStream(mail));
  }

  private static String text(Object content) {
    // Example: "a\r\nb\r\n" becomes "a\nb"; the cast throws ClassCastException if the content is
    // not a String.
    return ((String)content).replaceAll("\r\n", "\n").trim();
  }

  private static String type(MimeMessage msg, String param) throws Exception {
    ContentType ct = new ContentType(msg.getContentType());
    // A null param gives the base type, such as application/pkcs7-mime; otherwise the parameter
    // value, or null when the header lacks it.
    return param == null ? ct.getBaseType() : ct.getParameter(param);
  }

  /**
   * Builds alice's clear-signed content over TEXT alone, or over a two-part SMimeMultipart of TEXT
   * and BIN; the certificate list also carries the test CA.
   */
  private static SignedContent clearSigned(boolean nested) throws Exception {
    SignedContent sc = new SignedContent(false);
    if (nested) {
      // The nested case must use SMimeMultipart; clearSignedErrors shows that a plain
      // MimeMultipart is refused when written.
      SMimeMultipart mp = new SMimeMultipart();
      SMimeBodyPart p1 = new SMimeBodyPart();
      p1.setText(TEXT);
      SMimeBodyPart p2 = new SMimeBodyPart();
      // BIN goes in as application/octet-stream, so its exact bytes, not text, must survive
      // signing and transport.
      p2.setDataHandler(new DataHandler(new ByteArrayDataSource(BIN, "application/octet-stream")));
      mp.addBodyPart(p1);
      mp.addBodyPart(p2);
      sc.setContent(mp);
    } else {
      sc.setText(TEXT);
    }
    sc.setCertificates(new Certificate[] { alice.cert, TestCerts.ca().cert });
    sc.addSigner(alice.key(), alice.cert);
    return sc;
  }

  /** Opaque signed text comes back with its signer. */
  @Test
  public void opaqueSigned() throws Exception {
    // true asks for opaque signing: the text is encoded inside the PKCS#7 structure, which is why
    // the mail bytes must not contain it readably.
    SignedContent sc = new SignedContent(true);
    sc.setText(TEXT);
    sc.setCertificates(new Certificate[] { alice.cert, TestCerts.ca().cert });
    sc.addSigner(alice.key(), alice.cert);
    byte[] mail = write(sc, sc.getContentType());
    // ISO-8859-1 maps each byte to one char, so the search finds the text only if it appears
    // unencoded.
    assertFalse(new String(mail, "ISO-8859-1").contains("usual place"));

    MimeMessage msg = read(mail);
    assertEquals("application/pkcs7-mime", type(msg, null));
    SignedContent back = (SignedContent)msg.getContent();
    // verify returns the certificate of the signer whose signature checked out.
    assertEquals(alice.cert, back.verify());
    assertEquals(PLAIN, text(back.getContent()));
  }

  /** Clear-signed text and nested SMimeMultipart verify; a body changed after signing does not. */
  @Test
  public void clearSigned() throws Exception {
    SignedContent sc = clearSigned(false);
    byte[] mail = write(sc, sc.getContentType());
    MimeMessage msg = read(mail);
    // A clear-signed mail is multipart/signed, and its protocol parameter names the type of the
    // signature part.
    assertEquals("application/pkcs7-signature", type(msg, "protocol"));
    // written once more, it still has its content and signature parts only
    assertEquals(2, new MimeMultipart(new ByteArrayDataSource(write(sc, sc.getContentType()), sc.getContentType()))
        .getCount());
    SignedContent back = (SignedContent)msg.getContent();
    assertEquals(alice.cert, back.verify());
    assertEquals(PLAIN, text(back.getContent()));

    // Editing the signed text keeps the MIME structure intact, so parsing succeeds and only verify
    // fails with SignatureException.
    String changed = new String(mail, "ISO-8859-1").replace("usual place", "other place");
    try {
      ((SignedContent)read(changed.getBytes("ISO-8859-1")).getContent()).verify();
      fail("changed body verified");
    } catch (SignatureException e) {
      // expected
    }

    sc = clearSigned(true);
    back = (SignedContent)read(write(sc, sc.getContentType())).getContent();
    assertEquals(alice.cert, back.verify());
    Multipart mp = (Multipart)back.getContent();
    assertEquals(2, mp.getCount());
    assertEquals(PLAIN, text(mp.getBodyPart(0).getContent()));
    ByteArrayOutputStream bin = new ByteArrayOutputStream();
    // writeTo on the data handler yields the decoded bytes of the second part, which must equal
    // BIN byte for byte.
    mp.getBodyPart(1).getDataHandler().writeTo(bin);
    assertArrayEquals(BIN, bin.toByteArray());

    // another digest than SHA-1 is named in micalg
    sc = new SignedContent(false);
    sc.setText(TEXT);
    sc.setCertificates(new Certificate[] { alice.cert });
    // Takes the digest algorithm first and then the signature algorithm; the round trip shows a
    // non-default digest is accepted on reading.
    sc.addSigner(alice.key(), alice.cert, alg(AlgorithmID.md5), alg(AlgorithmID.rsaEncryption));
    assertEquals(alice.cert, ((SignedContent)read(write(sc, sc.getContentType())).getContent()).verify());
  }

  /** A nested plain MimeMultipart is refused; an unknown micalg gives IOException when read. */
  @Test
  public void clearSignedErrors() throws Exception {
    SignedContent sc = new SignedContent(false);
    MimeMultipart plain = new MimeMultipart();
    MimeBodyPart p = new MimeBodyPart();
    p.setText(TEXT);
    plain.addBodyPart(p);
    // No error comes from setContent or addSigner; the refusal shows up only when the mail is
    // written below.
    sc.setContent(plain);
    sc.addSigner(alice.key(), alice.cert);
    try {
      write(sc, sc.getContentType());
      fail("MimeMultipart accepted");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("SMimeMultipart") >= 0);
    }

    sc = clearSigned(false);
    String mail = new String(write(sc, sc.getContentType()), "ISO-8859-1");
    // Ensures the replace below really changes the mail; otherwise the unknown-micalg case would
    // test nothing.
    assertTrue(mail.contains("micalg=sha1"));
    mail = mail.replace("micalg=sha1", "micalg=xyz9");
    try {
      read(mail.getBytes("ISO-8859-1")).getContent();
      fail("unknown micalg accepted");
    } catch (IOException e) {
      // The error message must carry the unknown micalg value.
      assertTrue(e.getMessage(), e.getMessage().indexOf("xyz9") >= 0);
    }

    // cut off before the first boundary, or inside the headers of the signature part
    mail = mail.replace("micalg=xyz9", "micalg=sha1");
    // The first cut ends at the blank line after the top-level headers, before any boundary. The
    // second keeps 14 plus 6 characters of the signature header, leaving "Content-Type: applic".
    String[] cut = { mail.substring(0, mail.indexOf("\r\n\r\n") + 4),
        mail.substring(0, mail.indexOf("Content-Type: application/pkcs7-signature") + 20) };
    for (int i = 0; i < cut.length; i++) {
      try {
        // Either truncation must give IOException from getContent, not a partial result.
        read(cut[i].getBytes("ISO-8859-1")).getContent();
        fail("truncated mail read");
      } catch (IOException e) {
        // expected
      }
    }
  }

  /** Certificates travel in a certs-only mail. */
  @Test
  public void certsOnly() throws Exception {
    // true with CERTS_ONLY makes an opaque message that holds certificates but no content and no
    // signer.
    SignedContent sc = new SignedContent(true, SignedContent.CERTS_ONLY);
    sc.setCertificates(new Certificate[] { alice.cert, bob.cert });
    MimeMessage msg = read(write(sc, sc.getContentType()));
    assertEquals("certs-only", type(msg, "smime-type"));
    SignedContent back = (SignedContent)msg.getContent();
    assertEquals(SignedContent.CERTS_ONLY, back.getSMimeType());
    // The order of the certificates is kept through encoding and parsing.
    assertArrayEquals(new Certificate[] { alice.cert, bob.cert }, back.getCertificates());
    try {
      // A certs-only message has no signer info, so verify fails with SignatureException.
      back.verify();
      fail("certs-only verified");
    } catch (SignatureException e) {
      // expected
    }
    // the parsed message with other certificates written again, as smime.p7c
    back.setCertificates(new Certificate[] { carol.cert });
    // Rewriting a parsed message with replaced certificates gives a mail with the smime.p7c file
    // name and only carol's certificate.
    MimeMessage again = read(write(back, back.getContentType()));
    assertEquals("smime.p7c", again.getFileName());
    assertArrayEquals(new Certificate[] { carol.cert }, ((SignedContent)again.getContent()).getCertificates());
    // a type read from a header makes a certs-only message as the constant does
    sc = new SignedContent(false, back.getSMimeType());
    assertEquals("smime.p7c", new ContentType(sc.getContentType()).getParameter("name"));
    // certs-only is opaque even when clear-signing is asked for
    sc = new SignedContent(false, SignedContent.CERTS_ONLY);
    sc.setCertificates(new Certificate[] { bob.cert });
    assertArrayEquals(new Certificate[] { bob.cert }, ((SignedContent)read(write(sc, sc.getContentType())).getContent()).getCertificates());
    // A certs-only message without certificates fails at write time, and the error message names
    // certs-only.
    SignedContent empty = new SignedContent(true, SignedContent.CERTS_ONLY);
    try {
      write(empty, empty.getContentType());
      fail("certs-only mail without certificates written");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("certs-only") >= 0);
    }
  }

  /** Encrypted (RC2) for two recipients, each decrypts; a non-recipient cannot. */
  @Test
  public void encrypted() throws Exception {
    EncryptedContent ec = new EncryptedContent();
    ec.setText(TEXT);
    // The second argument is the key length in bits.
    ec.setEncryptionAlgorithm(alg(AlgorithmID.rc2_CBC), 128);
    // Each added recipient's certificate key wraps the content key with RSA; alice is not added.
    ec.addRecipient(bob.cert, alg(AlgorithmID.rsaEncryption));
    ec.addRecipient(carol.cert, alg(AlgorithmID.rsaEncryption));
    byte[] mail = write(ec, ec.getContentType());
    assertFalse(new String(mail, "ISO-8859-1").contains("usual place"));
    assertEquals("enveloped-data", type(read(mail), "smime-type"));
    DataHandler dh = read(mail).getDataHandler();
    DataFlavor flavor = dh.getTransferDataFlavors()[0];
    // The object the handler returns for its first flavor must be an instance of that flavor's
    // representation class.
    assertTrue(flavor.getRepresentationClass().isInstance(dh.getTransferData(flavor)));
    // the handler closes the stream it reads the content type from; the content keeps its own
    TestCerts.CountingDataSource ds = new TestCerts.CountingDataSource(TestCerts.readAll(read(mail).getInputStream()),
        ec.getContentType());
    // The handler class is called directly, so only encrypted_content.getContent is exercised and
    // not JavaMail's dispatch.
    assertTrue(new encrypted_content().getContent(ds) instanceof EncryptedContent);
    assertEquals(1, ds.open);
    // alice comes last and is no recipient. decryptSymmetricKey must throw SMimeException for her
    // and succeed for bob and carol, and the two asserts reject either outcome in the wrong case.
    TestCerts.Entity[] to = { bob, carol, alice };
    for (int i = 0; i < to.length; i++) {
      // The mail is parsed anew for each entity, so one attempt does not affect the next.
      EncryptedContent back = (EncryptedContent)read(mail).getContent();
      try {
        back.decryptSymmetricKey(to[i].key(), to[i].cert);
        assertTrue("non-recipient decrypted", to[i] != alice);
        assertEquals(PLAIN, text(back.getContent()));
      } catch (SMimeException e) {
        assertTrue(e.toString(), to[i] == alice);
      }
    }
  }

  /** Key agreement recipients join a recipient info with their domain parameters, or get a new one. */
  @Test
  public void encryptedForKeyAgreement() throws Exception {
    // dora and emil get their own ESDH domain parameters, while dirk is made with dora's.
    TestCerts.Entity dora = TestCerts.esdhUser("Dora", null);
    TestCerts.Entity emil = TestCerts.esdhUser("Emil", null);
    TestCerts.Entity dirk = TestCerts.esdhUser("Dirk", ((ESDHPublicKey)dora.keys.getPublic()).getParams());
    // The content is triple-DES encrypted with a 192-bit key.
    SMimeEncrypted enc = new SMimeEncrypted(new ByteArrayInputStream(BIN), alg(AlgorithmID.des_EDE3_CBC), 192);
    TestCerts.Entity[] to = { dora, emil, dirk };
    for (int i = 0; i < to.length; i++) {
      // Each recipient gets ESDH key agreement with a 3DES key wrap of 192 bits.
      enc.addRecipient(to[i].cert, alg(AlgorithmID.esdhKeyAgreement), alg(AlgorithmID.cms_3DES_wrap), 192);
    }
    // Three recipients give two recipient infos: dirk, sharing dora's domain parameters, joins her
    // recipient info, while emil gets a new one.
    assertEquals(2, enc.getRecipientInfos().length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    enc.writeTo(out);
    for (int i = 0; i < to.length; i++) {
      // A new object is parsed from the same bytes for each recipient, since reading consumes the
      // input stream.
      SMimeEncrypted back = new SMimeEncrypted(new ByteArrayInputStream(out.toByteArray()));
      back.setupCipher(to[i].key(), to[i].cert);
      assertArrayEquals(BIN, TestCerts.readAll(back.getInputStream()));
    }
  }

  /** Line ends become CRLF also when a CR and its LF come in writes apart from each other. */
  @Test
  public void canonicalLineEnds() throws Exception {
    // Trace: "a\r" then "b" gives a CR with no LF, which becomes CRLF. "\nc\r" then "\nd\n" splits
    // one CRLF across two writes, which must give only one line end. The final "\n" is a bare LF,
    // which also becomes CRLF.
    String[] writes = { "a\r", "b", "\nc\r", "\nd\n" };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CrlfOutputStream crlf = new CrlfOutputStream(out);
    for (int i = 0; i < writes.length; i++) {
      crlf.write(writes[i].getBytes("ASCII"));
    }
    assertEquals("a\r\nb\r\nc\r\nd\r\n", out.toString("ASCII"));
  }

  /** Clear-signed content inside encrypted content: decrypt, then verify. */
  @Test
  public void signedAndEncrypted() throws Exception {
    SignedContent sc = clearSigned(false);
    EncryptedContent ec = new EncryptedContent();
    // The multipart/signed content becomes the body that is encrypted, so the reader decrypts
    // first and then finds a SignedContent.
    ec.setContent(sc, sc.getContentType());
    ec.setEncryptionAlgorithm(alg(AlgorithmID.des_EDE3_CBC), 192);
    ec.addRecipient(bob.cert, alg(AlgorithmID.rsaEncryption));
    byte[] mail = write(ec, ec.getContentType());

    EncryptedContent back = (EncryptedContent)read(mail).getContent();
    back.decryptSymmetricKey(bob.key(), bob.cert);
    // After the key is decrypted, getContent yields the inner clear-signed content, parsed by the
    // same handlers.
    SignedContent signed = (SignedContent)back.getContent();
    assertEquals(alice.cert, signed.verify());
    assertEquals(PLAIN, text(signed.getContent()));
  }

  /** A signed receipt for a mail that requested one, written as a mail body and read back. */
  @Test
  public void signedReceipt() throws Exception {
    ContentIdentifier id = new ContentIdentifier("msg-4711".getBytes("ASCII"));
    // Asks all recipients for a receipt, to be returned to alice's mailbox, and names the
    // identifier the receipt must quote.
    ReceiptRequest request = new ReceiptRequest(id, new ReceiptsFrom(ReceiptsFrom.ALL_RECIPIENTS),
        mailbox("alice@example.org"));
    SignedContent sc = new SignedContent(true);
    sc.setText(TEXT);
    sc.setCertificates(new Certificate[] { alice.cert });
    // The signed attributes carry the content type and the receipt request.
    sc.addSigner(alice.key(), alice.cert, alg(AlgorithmID.sha1), alg(AlgorithmID.rsaEncryption),
        new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)), new Attribute(request) });
    SignedContent received = (SignedContent)read(write(sc, sc.getContentType())).getContent();
    assertEquals(alice.cert, received.verify());
    // The receipt is built from the recipient's parsed copy of alice's signer info, with its
    // signature value and attributes.
    SignerInfo original = received.getSignerInfos()[0];

    ReceiptContent rc = new ReceiptContent(original);
    // bob signs the receipt with SHA-1 and RSA.
    rc.setSigner(bob.key(), bob.cert, alg(AlgorithmID.sha1), alg(AlgorithmID.rsaEncryption), null, true);
    rc.setCertificates(new Certificate[] { bob.cert });
    MimeMessage msg = read(write(rc, rc.getContentType()));
    // A receipt mail is marked by the smime-type parameter signed-receipt.
    assertEquals("signed-receipt", type(msg, "smime-type"));
    ReceiptContent back = (ReceiptContent)msg.getContent();
    assertEquals(bob.cert, back.verify());
    Receipt receipt = back.getReceipt();
    assertEquals(id, receipt.getSignedContentIdentifier());
    assertEquals(ObjectID.cms_data, receipt.getReceiptContentType());
    // The receipt quotes alice's signature value, which ties it to that one signed message.
    assertArrayEquals(original.getSignatureValue(), receipt.getOriginatorSignatureValue());
    MsgSigDigest digest = (MsgSigDigest)back.getSignerInfos()[0].getSignedAttributeValue(MsgSigDigest.oid);
    // The MsgSigDigest in bob's signed attributes must equal a digest computed afresh from alice's
    // signer info.
    assertArrayEquals(new MsgSigDigest(original).getDigest(), digest.getDigest());
  }

  /** A PKCS#10 request travels in application/pkcs10 with the same DER. */
  @Test
  public void pkcs10Request() throws Exception {
    KeyPair keys = TestCerts.rsaKeys();
    // The request is built and signed with Bouncy Castle, and only its DER bytes go into
    // PKCS10Content.
    byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Dave,O=Security"),
        keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    PKCS10Content p10 = new PKCS10Content(der);
    MimeMessage msg = read(write(p10, p10.getContentType()));
    assertEquals("application/pkcs10", type(msg, null));
    // The DER must come back byte for byte unchanged.
    assertArrayEquals(der, ((PKCS10Content)msg.getContent()).getEncoded());
  }

  /** Old content types: the x-pkcs7 mailcap entries write the signature part and read enveloped data back. */
  @Test
  public void oldContentTypes() throws Exception {
    // The setting is global; the finally below restores it so that other tests still get the
    // application/pkcs7 types.
    SMimeParameters.useNewContentTypes(false);
    try {
      SignedContent sc = clearSigned(false);
      byte[] mail = write(sc, sc.getContentType());
      // The raw mail bytes must name the old type in the signature part's header.
      assertTrue(new String(mail, "ISO-8859-1").contains("Content-Type: application/x-pkcs7-signature"));

      EncryptedContent ec = new EncryptedContent();
      ec.setText(TEXT);
      ec.addRecipient(bob.cert, alg(AlgorithmID.rsaEncryption));
      MimeMessage msg = read(write(ec, ec.getContentType()));
      assertEquals("application/x-pkcs7-mime", type(msg, null));
      // With the old types, reading the mail still yields EncryptedContent.
      assertTrue(msg.getContent() instanceof EncryptedContent);
    } finally {
      SMimeParameters.useNewContentTypes(true);
    }
  }
}
