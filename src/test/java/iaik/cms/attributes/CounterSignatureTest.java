/*
 * Counter-signs Alice's SignerInfo twice and checks that both counter signatures survive encoding
 * and verify. Bob uses IssuerAndSerialNumber and SHA-1 with signed attributes; Carol uses
 * SubjectKeyID, MD5 and rsaEncryption without them. Both are attached to Alice's signer as
 * unsigned attributes. The SignedData is then encoded and parsed, and the counter signatures are
 * read back by OID. Each must verify against Alice's signature value with its own key, and fail on
 * an altered signature value or with the other counter-signer's key.
 */
package iaik.cms.attributes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.junit.Test;

/**
 * Counter signature: Bob and Carol counter-sign Alice's SignerInfo.
 */
public class CounterSignatureTest {

  private static final byte[] TEXT = "A text signed by Alice, counter-signed by Bob and Carol.".getBytes();

  /** Counter-sign, encode, parse through the attribute registry, verify; other signatures or keys fail. */
  @Test
  public void testCounterSign() throws Exception {
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.com");
    TestCerts.Entity bob = TestCerts.user("Bob", "bob@example.com");
    TestCerts.Entity carol = TestCerts.user("Carol", "carol@example.com");
    SignedData sd = new SignedData(TEXT, SignedData.IMPLICIT);
    // Only Alice's certificate is included; the counter signers are checked against their own
    // certificates directly.
    sd.setCertificates(new Certificate[] { alice.cert });
    SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha1, alice.key());
    signer.setSignedAttributes(new Attribute[] { new Attribute(new SigningTime()) });
    sd.addSignerInfo(signer);

    // Bob with signed attributes (the messageDigest attribute is added), Carol over the plain digest
    CounterSignature byBob = new CounterSignature(new IssuerAndSerialNumber(bob.cert), AlgorithmID.sha1, bob.key());
    byBob.setSignedAttributes(new Attribute[] { new Attribute(new SigningTime()) });
    byBob.counterSign(signer);
    CounterSignature byCarol = new CounterSignature(new SubjectKeyID(carol.cert), AlgorithmID.md5,
        AlgorithmID.rsaEncryption, carol.key());
    byCarol.counterSign(signer);
    // Both counter signatures go in as unsigned attributes, so Alice's signature does not cover
    // them.
    signer.addUnsignedAttributes(new Attribute[] { new Attribute(byBob), new Attribute(byCarol) });

    SignedData parsed = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
    SignerInfo si = parsed.getSignerInfos()[0];
    assertEquals(alice.cert, parsed.verify(0));
    // Selects only the counterSignature attributes, of which there must be exactly two.
    Attribute[] cs = si.getUnsignedAttributes(CounterSignature.oid);
    assertEquals(2, cs.length);
    // the SET OF unsigned attributes is sorted in DER, so find them by signer
    CounterSignature bobs = (CounterSignature)cs[0].getAttributeValue();
    CounterSignature carols = (CounterSignature)cs[1].getAttributeValue();
    // Swaps the two when the first one read is not Bob's, so bobs and carols match their names
    // below.
    if (!bobs.isSignerCertificate(bob.cert)) {
      CounterSignature c = bobs;
      bobs = carols;
      carols = c;
    }
    assertTrue(bobs.isSignerCertificate(bob.cert));
    assertFalse(bobs.isSignerCertificate(carol.cert));
    assertTrue(carols.isSignerCertificate(carol.cert));
    // Version 3 because Carol is identified by SubjectKeyID.
    assertEquals(3, carols.getVersion());
    // Bob's signed digest equals the SHA-1 of Alice's parsed signature value, which shows what his
    // counter signature covers.
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(si.getSignatureValue()), bobs.getSignedDigest());

    assertTrue(bobs.verify(bob.cert.getPublicKey(), si));
    assertTrue(carols.verify(carol.cert.getPublicKey(), si));
    // a counter signature over another signature value, or with a wrong key, does not verify
    byte[] other = (byte[])si.getSignatureValue().clone();
    // Flips one bit of the first byte of a copy, leaving the parsed signature value unchanged for
    // the key-swap checks below.
    other[0] ^= 1;
    assertNotVerified(bobs, bob, other);
    assertNotVerified(carols, carol, other);
    assertNotVerified(bobs, carol, si.getSignatureValue());
    assertNotVerified(carols, bob, si.getSignatureValue());
  }

  /**
   * Either a false result or a SignatureException counts as not verified; the overload checks
   * against the raw signature bytes given.
   */
  private static void assertNotVerified(CounterSignature cs, TestCerts.Entity who, byte[] signature) {
    try {
      assertFalse(cs.verify(who.cert.getPublicKey(), signature));
    } catch (SignatureException ex) {
      // also a failure to verify
    }
  }
}
