package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.SigningTime;
import iaik.security.dh.ESDHPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CMS EnvelopedData: RSA, KEK and ESDH recipients, streamed and in memory; on a plain
 * SecurityProvider.
 */
public class EnvelopedDataTest {

  private static final byte[] TEXT = "EnvelopedData: for Alice, the KEK holder, Carol and Dave only.".getBytes();
  private static final Date DATE = new Date(1700000000000L);
  private static TestCerts.Entity alice, bob, carol, dave, eve;
  private static SecretKey kek, otherKek;

  @BeforeClass
  public static void setUp() throws Exception {
    alice = TestCerts.user("Alice", "alice@example.com");
    bob = TestCerts.user("Bob", "bob@example.com");
    // Dave reuses Carol's domain parameters so both fit in one KeyAgreeRecipientInfo; Eve's are
    // made separately and must differ, which the refusal test relies on.
    carol = TestCerts.esdhUser("Carol", null);
    dave = TestCerts.esdhUser("Dave", ((ESDHPublicKey)carol.keys.getPublic()).getParams());
    eve = TestCerts.esdhUser("Eve", null);
    // Two distinct Triple-DES keys; otherKek plays the wrong KEK.
    KeyGenerator kg = KeyGenerator.getInstance("DESede");
    kek = kg.generateKey();
    otherKek = kg.generateKey();
  }

  /** The KEK identifier: key id, date and an OtherKeyAttribute whose value is the given text. */
  static KEKIdentifier kekId(String value) {
    // Every identifier has the same key id and date, so "blue" and "red" differ only in the other
    // key attribute; matching must compare that attribute too.
    KEKIdentifier id = new KEKIdentifier("kek-1".getBytes());
    id.setDate(DATE);
    UnknownKeyAttribute attr = new UnknownKeyAttribute(new ObjectID("1.3.6.1.4.1.2706.99.1"));
    attr.decode(new UTF8String(value));
    id.setOtherKeyAttribute(new OtherKeyAttribute(attr));
    return id;
  }

  /** Alice (RSA), the KEK holder and, if esdh, Carol and Dave in one KeyAgreeRecipientInfo. */
  static RecipientInfo[] recipients(boolean esdh) throws Exception {
    // The order fixes the indexes used below: 0 is Alice, 1 the KEK holder, 2 the key agreement
    // info.
    RecipientInfo rsa = new KeyTransRecipientInfo(alice.cert, AlgorithmID.rsaEncryption);
    RecipientInfo kekRi = new KEKRecipientInfo(kekId("blue"), AlgorithmID.cms_3DES_wrap, kek);
    if (!esdh) {
      return new RecipientInfo[] { rsa, kekRi };
    }
    // 192 is the key length in bits for the Triple-DES wrap key.
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(AlgorithmID.esdhKeyAgreement,
        AlgorithmID.cms_3DES_wrap, 192);
    kari.addRecipient(carol.cert, 0);
    kari.addRecipient(dave.cert, 0);
    return new RecipientInfo[] { rsa, kekRi, kari };
  }

  static byte[] envelopeStream(AlgorithmID alg, RecipientInfo[] ris, Attribute[] attrs) throws Exception {
    EnvelopedDataStream ed = new EnvelopedDataStream(new ByteArrayInputStream(TEXT), alg);
    ed.setRecipientInfos(ris);
    if (attrs != null) {
      ed.setUnprotectedAttributes(attrs);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ed.writeTo(out, 16);
    return out.toByteArray();
  }

  /** Parses (streamed or in memory), decrypts by certificate, KeyIdentifier or Integer index, returns the content. */
  static byte[] open(byte[] enc, boolean stream, Key key, Object by) throws Exception {
    InputStream in = new ByteArrayInputStream(enc);
    // The in-memory class can stand in for the stream class here, so one path handles both
    // parsers.
    EnvelopedDataStream ed = stream ? new EnvelopedDataStream(in) : new EnvelopedData(in);
    if (by instanceof X509Certificate) {
      ed.setupCipher(key, (X509Certificate)by);
    } else if (by instanceof KeyIdentifier) {
      ed.setupCipher(key, (KeyIdentifier)by);
    } else {
      ed.setupCipher(key, ((Integer)by).intValue());
    }
    // The cast holds only when not streaming, since only then was an EnvelopedData built.
    return stream ? TestCerts.readAll(ed.getInputStream()) : ((EnvelopedData)ed).getContent();
  }

  /** Each recipient decrypts by certificate, by key identifier and by index. */
  static void checkRecipients(byte[] enc, boolean stream, boolean esdh) throws Exception {
    assertArrayEquals(TEXT, open(enc, stream, alice.key(), alice.cert));
    assertArrayEquals(TEXT, open(enc, stream, alice.key(), new IssuerAndSerialNumber(alice.cert)));
    assertArrayEquals(TEXT, open(enc, stream, alice.key(), new Integer(0)));
    assertArrayEquals(TEXT, open(enc, stream, kek, kekId("blue")));
    // Index 1 is the KEKRecipientInfo.
    assertArrayEquals(TEXT, open(enc, stream, kek, new Integer(1)));
    if (esdh) {
      assertArrayEquals(TEXT, open(enc, stream, carol.key(), carol.cert));
      assertArrayEquals(TEXT, open(enc, stream, dave.key(), new IssuerAndSerialNumber(dave.cert)));
      // by index Dave's key is tried on Carol's encrypted key first, then on his own
      assertArrayEquals(TEXT, open(enc, stream, dave.key(), new Integer(2)));
    }
  }

  /** Decrypting fails with a checked exception, or (rarely, for a wrong RSA key or KEK) gives other content. */
  static void checkFails(byte[] enc, boolean stream, Key key, Object by) {
    try {
      byte[] content = open(enc, stream, key, by);
      // A wrong RSA key or KEK can occasionally unwrap without an error, so differing content also
      // counts as failure.
      assertFalse("decrypted with a wrong key", Arrays.equals(TEXT, content));
    } catch (RuntimeException ex) {
      // Runtime exceptions propagate so that a bug is not mistaken for the expected failure.
      throw ex;
    } catch (Exception ex) {
      // expected: mostly CMSException
    }
  }

  /** DES-EDE3-CBC streamed and RC2-CBC in memory, for RSA, KEK and two ESDH recipients. */
  @Test
  public void testEnvelopedData() throws Exception {
    byte[] enc = envelopeStream(AlgorithmID.des_EDE3_CBC, recipients(true), null);
    checkRecipients(enc, true, true);
    checkRecipients(enc, false, true);

    // RC2 with a 128-bit key, in memory, as a second content cipher.
    EnvelopedData ed = new EnvelopedData(TEXT, AlgorithmID.rc2_CBC, 128);
    ed.setRecipientInfos(recipients(true));
    enc = ed.getEncoded();
    EnvelopedData parsed = new EnvelopedData(new ByteArrayInputStream(enc));
    // The KEK and key agreement recipients make the version 2 rather than 0.
    assertEquals(2, parsed.getVersion());
    checkRecipients(enc, false, true);
    checkRecipients(enc, true, true);
    // equal key attributes are found in a hash set
    assertTrue(new HashSet(Arrays.asList(new Object[] { kekId("blue").getOtherKeyAttribute() }))
        .contains(kekId("blue").getOtherKeyAttribute()));
  }

  /** Another recipient's key, another KEK, a KEK identifier with another attribute, or no recipient: all fail. */
  @Test
  public void testWrongKeyFails() throws Exception {
    byte[] enc = envelopeStream(AlgorithmID.des_EDE3_CBC, recipients(true), null);
    for (int s = 0; s < 2; s++) {
      boolean stream = s == 0;
      checkFails(enc, stream, bob.key(), alice.cert);
      checkFails(enc, stream, bob.key(), new Integer(0));
      checkFails(enc, stream, otherKek, kekId("blue"));
      checkFails(enc, stream, otherKek, new Integer(1));
      // The right KEK, but the identifier's attribute says "red", so no recipient matches.
      checkFails(enc, stream, kek, kekId("red"));
      // The identifier names Carol, so Dave's key is used on Carol's encrypted key.
      checkFails(enc, stream, dave.key(), carol.cert);
      // Eve is not a recipient; by index her key is tried on both encrypted keys and neither
      // opens.
      checkFails(enc, stream, eve.key(), new Integer(2));
      // Bob appears nowhere among the recipients.
      checkFails(enc, stream, bob.key(), bob.cert);
    }
  }

  /** An ESDH recipient whose domain parameters differ from the first one's is refused. */
  @Test
  public void testOtherDomainParametersRefused() throws Exception {
    KeyAgreeRecipientInfo kari = new KeyAgreeRecipientInfo(AlgorithmID.esdhKeyAgreement,
        AlgorithmID.cms_3DES_wrap, 192);
    kari.addRecipient(carol.cert, 0);
    try {
      // Eve's parameters differ from Carol's, so she must be refused.
      kari.addRecipient(eve.cert, 0);
      fail("recipient with other domain parameters accepted");
    } catch (InvalidKeyException ex) {
      // expected
    }
    // The refused recipient must not have been added.
    assertEquals(1, kari.getRecipientIdentifiers().length);
    // the same on a plain SecurityProvider: Dave's parameters match, Eve's do not
    new SecurityProvider().checkDomainParameters(carol.key(), dave.cert.getPublicKey());
    try {
      new SecurityProvider().checkDomainParameters(carol.key(), eve.cert.getPublicKey());
      fail("other domain parameters accepted");
    } catch (InvalidParameterException ex) {
      // expected
    }
  }

  /** A key transport recipient named by subject key identifier (version 2), as another sender makes it. */
  @Test
  public void testKeyTransBySubjectKeyID() throws Exception {
    // Built by Bouncy Castle, naming Alice by subject key identifier instead of issuer and serial
    // number.
    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new JcaX509ExtensionUtils()
        .createSubjectKeyIdentifier(alice.cert.getPublicKey()).getKeyIdentifier(), alice.cert.getPublicKey()));
    byte[] enc = gen.generate(new CMSProcessableByteArray(TEXT),
        new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
    EnvelopedData ed = new EnvelopedData(new ByteArrayInputStream(enc));
    assertEquals(RecipientInfo.KEY_TRANSPORT_RECIPIENT_INFO, ed.getRecipientInfos()[0].getRecipientInfoType());
    // encoded again, as when it is forwarded, and decrypted
    assertArrayEquals(TEXT, open(ed.getEncoded(), false, alice.key(), new SubjectKeyID(alice.cert)));
  }

  /** Unprotected attributes survive encoding; a parsed stream has them once the content is read. */
  @Test
  public void testUnprotectedAttributes() throws Exception {
    Attribute[] attrs = { new Attribute(new SigningTime(DATE)) };
    byte[] enc = envelopeStream(AlgorithmID.des_EDE3_CBC, recipients(false), attrs);
    EnvelopedDataStream eds = new EnvelopedDataStream(new ByteArrayInputStream(enc));
    // The cipher must be set up before the content stream is read.
    eds.setupCipher(alice.key(), alice.cert);
    assertArrayEquals(TEXT, TestCerts.readAll(eds.getInputStream()));
    // Only now, after the content, are the stream's unprotected attributes available.
    checkAttributes(eds.getUnprotectedAttributes());
    checkAttributes(new EnvelopedData(new ByteArrayInputStream(enc)).getUnprotectedAttributes());
  }

  static void checkAttributes(Attribute[] attrs) throws Exception {
    assertEquals(1, attrs.length);
    assertEquals(DATE, ((SigningTime)attrs[0].getAttributeValue()).get());
  }

  /** Encrypted for and decrypted by an RSA recipient on a plain SecurityProvider. */
  @Test
  public void testPlainSecurityProvider() throws Exception {
    // The provider is global state, so it is restored in finally for the other tests.
    SecurityProvider iaik = SecurityProvider.getSecurityProvider();
    try {
      SecurityProvider.setSecurityProvider(new SecurityProvider());
      byte[] enc = envelopeStream(AlgorithmID.des_EDE3_CBC, recipients(false), null);
      assertArrayEquals(TEXT, open(enc, true, alice.key(), alice.cert));
    } finally {
      SecurityProvider.setSecurityProvider(iaik);
    }
  }
}
