/*
 * Signs a fixed text with two signers and checks that the result parses and verifies, across every
 * combination of implicit or explicit content and in-memory or streamed classes. Alice is
 * identified by issuer and serial number, uses SHA-1 and signs attributes; Bob is identified by
 * subject key identifier, uses MD5 and signs no attributes. checkVerifies is the common check:
 * version, certificates, CRL, lookup of each signer, and verifying each signer with the right key
 * and the wrong one. Content that has been altered or does not match fails for both signers. setUp
 * fills the shared static entities, certificates and CRL once, and the provider tests restore the
 * default SecurityProvider in finally.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.cms.attributes.SigningTime;
import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CMS SignedData in memory and streamed, on the default and on a plain JCA SecurityProvider.
 */
public class SignedDataTest {

  private static final byte[] TEXT = "SignedData: a text signed by Alice and by Bob.".getBytes();
  private static TestCerts.Entity ca, alice, bob;
  private static X509CRL crl;
  private static Certificate[] certs;

  @BeforeClass
  public static void setUp() throws Exception {
    ca = TestCerts.ca();
    alice = TestCerts.user("Alice", "alice@example.com");
    bob = TestCerts.user("Bob", "bob@example.com");
    // The order is CA, Alice, Bob; checkVerifies expects all three certificates back.
    certs = new Certificate[] { ca.cert, alice.cert, bob.cert };
    crl = TestCerts.crl();
  }

  /** Alice: IssuerAndSerialNumber, SHA-1, signed attributes. */
  static SignerInfo aliceSigner() {
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha1, alice.key());
    // The signed attributes are Alice's alone, so her signature covers them rather than only the
    // content digest.
    si.setSignedAttributes(new Attribute[] { new Attribute(new CMSContentType(ObjectID.cms_data)),
        new Attribute(new SigningTime()) });
    return si;
  }

  /** Bob: SubjectKeyID, MD5, no signed attributes (the signature is over the content digest). */
  static SignerInfo bobSigner() throws Exception {
    return new SignerInfo(new SubjectKeyID(bob.cert), AlgorithmID.md5, bob.key());
  }

  /** As a sender: Alice and Bob sign, with certificates and a CRL. */
  static byte[] encode(int mode) throws Exception {
    // IMPLICIT embeds TEXT in the encoding; EXPLICIT leaves it out, as testSignedData asserts.
    SignedData sd = new SignedData(TEXT, mode);
    sd.setCertificates(certs);
    sd.setCRLs(new X509CRL[] { crl });
    sd.addSignerInfo(aliceSigner());
    sd.addSignerInfo(bobSigner());
    return sd.getEncoded();
  }

  static byte[] digest(String alg, byte[] data) throws Exception {
    return MessageDigest.getInstance(alg).digest(data);
  }

  /** Both signers verify by index, certificate and public key; a wrong key fails. */
  static void checkVerifies(SignedDataStream sd) throws Exception {
    // Version 3 because Bob is identified by SubjectKeyID; testVersion shows version 1 without
    // him.
    assertEquals(3, sd.getVersion());
    assertEquals(3, sd.getX509Certificates().length);
    assertArrayEquals(crl.getEncoded(), sd.getCRLs()[0].getEncoded());
    SignerInfo[] si = sd.getSignerInfos();
    assertEquals(2, si.length);
    int a = sd.getSignerInfoIndex(alice.cert);
    int b = sd.getSignerInfoIndex(bob.cert);
    // Each index is -1, 0 or 1, so a sum of 1 holds only for 0 and 1 in either order: both signers
    // are found, at distinct indices.
    assertEquals(1, a + b);
    // verify(int) returns the signer certificate, while verify(Certificate) returns that signer's
    // SignerInfo itself.
    assertEquals(alice.cert, sd.verify(a));
    assertEquals(bob.cert, sd.verify(b));
    assertSame(si[a], sd.verify(alice.cert));
    assertSame(si[b], sd.verify(bob.cert));
    sd.verify(bob.cert.getPublicKey(), b);
    // Each signer checked with the other signer's public key must throw SignatureException.
    assertFails(sd, alice.cert.getPublicKey(), b);
    assertFails(sd, bob.cert.getPublicKey(), a);
  }

  static void assertFails(SignedDataStream sd, PublicKey key, int index) {
    try {
      // A null key means verify by index alone, with the signer certificate looked up in the
      // SignedData.
      if (key == null) {
        sd.verify(index);
      } else {
        sd.verify(key, index);
      }
      // Reached only if verification succeeded; fail's AssertionError is not a SignatureException,
      // so it escapes the catch.
      fail("signer " + index + " verified");
    } catch (SignatureException ex) {
      // expected
    }
  }

  /** Two signers, certificates and CRLs, implicit and explicit; altered content fails. */
  @Test
  public void testSignedData() throws Exception {
    byte[] other = (byte[])TEXT.clone();
    // Flips the lowest bit of byte 3, so other has the same length as TEXT but a different digest.
    other[3] ^= 1;
    // Runs once for each mode from IMPLICIT to EXPLICIT.
    for (int mode = SignedData.IMPLICIT; mode <= SignedData.EXPLICIT; mode++) {
      byte[] enc = encode(mode);

      SignedData parsed = new SignedData(new ByteArrayInputStream(enc));
      assertEquals(mode, parsed.getMode());
      if (mode == SignedData.IMPLICIT) {
        assertArrayEquals(TEXT, parsed.getContent());
        checkVerifies(parsed);
        // Reparses the encoding with its content altered; the asserts at the end of the loop need
        // both signers to fail on it.
        parsed = new SignedData(new ByteArrayInputStream(DigestedDataTest.alter(enc, TEXT)));
      } else {
        // explicit: the content is given separately
        assertNull(parsed.getContent());
        // The text bytes appear nowhere in the explicit encoding.
        assertTrue(TestCerts.indexOf(enc, TEXT) < 0);
        AlgorithmID[] algs = { AlgorithmID.sha1, AlgorithmID.md5 };
        // For explicit content the digests come from the separately supplied text; both SHA-1
        // (Alice) and MD5 (Bob) are listed so that every signer's digest is available.
        parsed = new SignedData(TEXT, algs);
        parsed.decode(new ByteArrayInputStream(enc));
        checkVerifies(parsed);
        // Decoded against other, both digests differ from the signed ones, so both asserts below
        // expect failure.
        parsed = new SignedData(other, algs);
        parsed.decode(new ByteArrayInputStream(enc));
      }
      assertFails(parsed, null, 0);
      assertFails(parsed, null, 1);
    }
  }

  /** The same through streams and writeTo(out, blockSize); a listener adds Alice at encoding. */
  @Test
  public void testSignedDataStream() throws Exception {
    for (int mode = SignedDataStream.IMPLICIT; mode <= SignedDataStream.EXPLICIT; mode++) {
      // The content is read from a stream, not held as bytes.
      SignedDataStream sds = new SignedDataStream(new ByteArrayInputStream(TEXT), mode);
      assertTrue(sds.toString().indexOf("Version") >= 0);
      // Bob is added directly, while Alice, the certificates, the CRL and her SHA-1 digest
      // algorithm come from the listener at encoding time.
      sds.addSignerInfo(bobSigner());
      DefaultSDSEncodeListener listener = new DefaultSDSEncodeListener();
      listener.setCertificates(certs);
      listener.setCrls(new X509CRL[] { crl });
      listener.setSignerInfos(new SignerInfo[] { aliceSigner() });
      listener.setDigestAlgorithms(new AlgorithmID[] { AlgorithmID.sha1 });
      sds.setSDSEncodeListener(listener);
      if (mode == SignedDataStream.EXPLICIT) {
        // the sender reads the content it sends separately
        assertArrayEquals(TEXT, TestCerts.readAll(sds.getInputStream()));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A block size of 8 splits the 46-byte text into six pieces, five of 8 bytes and one of 6.
      sds.writeTo(out, 8);
      byte[] enc = out.toByteArray();

      SignedDataStream parsed = new SignedDataStream(new ByteArrayInputStream(enc));
      assertEquals(mode, parsed.getMode());
      if (mode == SignedDataStream.EXPLICIT) {
        // An explicit encoding has no content, so the parser is given TEXT as its content stream
        // before reading.
        parsed.setInputStream(new ByteArrayInputStream(TEXT));
      }
      // The content is read through before checkVerifies, so verification works on the fully read
      // content.
      assertArrayEquals(TEXT, TestCerts.readAll(parsed.getInputStream()));
      checkVerifies(parsed);
      // the in-memory class parses the block-wise encoding too
      if (mode == SignedDataStream.IMPLICIT) {
        // Only the implicit encoding carries content that the in-memory class can read.
        SignedData sd = new SignedData(new ByteArrayInputStream(enc));
        assertArrayEquals(TEXT, sd.getContent());
        checkVerifies(sd);
        parsed = new SignedDataStream(new ByteArrayInputStream(DigestedDataTest.alter(enc, TEXT)));
        // The altered content is read through first, so both signers fail on their digests and not
        // for lack of reading.
        TestCerts.readAll(parsed.getInputStream());
        assertFails(parsed, null, 0);
        assertFails(parsed, null, 1);
      }
    }
  }

  /** What a consumer skips on the tee is copied as well as what it reads. */
  @Test
  public void testTeeCopiesSkippedBytes() throws Exception {
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    TeeInputStream tee = new TeeInputStream(new ByteArrayInputStream(TEXT), copy);
    tee.read();
    // One byte read, five skipped, the rest read: the copy still equals TEXT, so skipped bytes
    // reach the copy too.
    assertEquals(5, tee.skip(5));
    TestCerts.readAll(tee);
    assertArrayEquals(TEXT, copy.toByteArray());
  }

  /** A messageDigest attribute that does not match the content fails, though the signature is right. */
  @Test
  public void testMessageDigestMismatchFails() throws Exception {
    SignedData sd = new SignedData(TEXT, SignedData.IMPLICIT);
    sd.setCertificates(certs);
    SignerInfo si = aliceSigner();
    // Adds a messageDigest of other bytes to Alice's signed attributes; her signature over them is
    // valid, but the digest does not match TEXT.
    si.addSignedAttributes(new Attribute[] { new Attribute(new CMSMessageDigest(digest("SHA-1", "other".getBytes()))) });
    sd.addSignerInfo(si);
    assertFails(new SignedData(new ByteArrayInputStream(sd.getEncoded())), null, 0);
  }

  /** Version 1 with IssuerAndSerialNumber signers only, 3 once a signer is identified by SubjectKeyID. */
  @Test
  public void testVersion() throws Exception {
    SignedData sd = new SignedData(TEXT, SignedData.IMPLICIT);
    sd.addSignerInfo(aliceSigner());
    // Alice alone, identified by IssuerAndSerialNumber, gives version 1.
    assertEquals(1, new SignedData(new ByteArrayInputStream(sd.getEncoded())).getVersion());
    sd.addSignerInfo(bobSigner());
    SignedData parsed = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
    assertEquals(3, parsed.getVersion());
    // Each SignerInfo has its own version: 1 for Alice and 3 for Bob's SubjectKeyID.
    assertEquals(1, parsed.getSignerInfos()[0].getVersion());
    assertEquals(3, parsed.getSignerInfos()[1].getVersion());
  }

  /** IaikProvider by default, MIC names, and signing and verifying on a plain SecurityProvider. */
  @Test
  public void testSecurityProvider() throws Exception {
    SecurityProvider iaik = SecurityProvider.getSecurityProvider();
    assertTrue(iaik instanceof IaikProvider);
    // Five comma-separated names with stray spaces and mixed case give four IDs: sha-1 becomes
    // SHA-1, md5 becomes MD5, RSA-SHA1 becomes SHA-1, and the fourth is also SHA-1, so one of the
    // five names gives no entry.
    AlgorithmID[] mic = iaik.getMicAlgs("sha-1, md5,RSA-SHA1 ,sha-256,SHA1");
    assertEquals(4, mic.length);
    assertEquals(AlgorithmID.sha1, mic[0]);
    assertEquals(AlgorithmID.md5, mic[1]);
    assertEquals(AlgorithmID.sha1, mic[2]);
    assertEquals(AlgorithmID.sha1, mic[3]);

    try {
      // The provider is global, so the default is restored in finally and later tests still see
      // IaikProvider.
      SecurityProvider.setSecurityProvider(new SecurityProvider());
      checkVerifies(new SignedData(new ByteArrayInputStream(encode(SignedData.IMPLICIT))));
    } finally {
      SecurityProvider.setSecurityProvider(iaik);
    }
  }
}
