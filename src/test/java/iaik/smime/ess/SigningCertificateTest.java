package iaik.smime.ess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iaik.TestCerts;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import org.junit.Test;

/**
 * ESS signing certificate: the attribute on a signer names the signer's certificate.
 */
public class SigningCertificateTest {

  /** Signs with the given attribute and returns the parsed SignerInfo. */
  private static SignerInfo signAndParse(TestCerts.Entity signer, SigningCertificate attribute) throws Exception {
    // IMPLICIT puts the text itself inside the SignedData.
    SignedData sd = new SignedData("text".getBytes(), SignedData.IMPLICIT);
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(signer.cert), AlgorithmID.sha1, signer.key());
    si.setSignedAttributes(new Attribute[] { new Attribute(attribute) });
    sd.addSignerInfo(si);
    // The attribute is checked only after encoding, parsing and verifying with the signer's key.
    SignedData parsed = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
    parsed.verify(signer.cert.getPublicKey(), 0);
    return parsed.getSignerInfos()[0];
  }

  /** The signer's certificate matches, another does not; also with ESSIssuerSerial and further certIDs. */
  @Test
  public void testSignerCertificate() throws Exception {
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.com");
    X509Certificate bob = TestCerts.user("Bob", "bob@example.com").cert;
    X509Certificate ca = TestCerts.ca().cert;
    // The loop runs once without and once with ESSIssuerSerial in the certIDs.
    for (int withIssuerSerial = 0; withIssuerSerial < 2; withIssuerSerial++) {
      SignerInfo si = signAndParse(alice, new SigningCertificate(new Certificate[] { alice.cert, ca },
          withIssuerSerial == 1));
      SigningCertificate sc = si.getSigningCertificateAttribute();
      assertNotNull(sc);
      ESSCertID[] ids = sc.getESSCertIDs();
      assertEquals(2, ids.length);
      // The certHash is the SHA-1 digest of the complete encoded certificate.
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(alice.cert.getEncoded()), ids[0].getCertHash());
      assertEquals(withIssuerSerial == 1, ids[0].getIssuerSerial() != null);
      assertTrue(si.isSignerCertificate(alice.cert));
      assertFalse(si.isSignerCertificate(bob));
      // the second certID names an authorized certificate, not the signer
      assertFalse(sc.isSignerCertificate(ca));
      assertTrue(ids[1].identifiesCert(ca));
      // Alice is excluded as the signer and Bob matches no certID, so only the CA is returned.
      Certificate[] authorized = sc.getAuthorizedCertificates(new Certificate[] { alice.cert, bob, ca });
      assertEquals(1, authorized.length);
      assertEquals(ca, authorized[0]);
    }

    // the signer identifier names Alice, but the attribute names Bob's certificate
    assertFalse(signAndParse(alice, new SigningCertificate(new Certificate[] { bob }, false))
        .isSignerCertificate(alice.cert));
    // the right certificate hash, but another issuer and serial number
    ESSCertID id = new ESSCertID(alice.cert, false);
    // The hash matches Alice but the issuer and serial number name Bob; both must match, so Alice
    // is rejected.
    id.setIssuerSerial(new ESSIssuerSerial(new IssuerAndSerialNumber(bob)));
    SignerInfo si = signAndParse(alice, new SigningCertificate(new ESSCertID[] { id }));
    assertFalse(si.isSignerCertificate(alice.cert));
    assertTrue(new ESSIssuerSerial(new IssuerAndSerialNumber(bob)).identifiesCert(bob));
    // The issuer and serial number survive the round-trip and still identify Bob.
    assertTrue(si.getSigningCertificateAttribute().getESSCertIDs()[0].getIssuerSerial().identifiesCert(bob));
  }
}
