/*
 * Tests IssuerAndSerialNumber matching and CertificateSet encoding. The first test builds
 * identifiers from end-entity certificates issued by the test CA, checks matching against the
 * right certificate, another certificate and a wrong issuer, then re-encodes through DER and
 * checks equality and hash code. The second builds an attribute certificate for Alice signed by
 * the CA and puts it in a set with two X.509 certificates. It then writes the set, parses it back
 * and checks that each kind of certificate lands in its own list and that lookup by issuer and
 * serial number works.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.TestCerts;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * The certificate structures CMS carries: IssuerAndSerialNumber and CertificateSet.
 */
public class CertificateSetTest {

  /** IssuerAndSerialNumber identifies its certificate (also after encoding) and no other. */
  @Test
  public void testIssuerAndSerialNumber() throws Exception {
    X509Certificate alice = TestCerts.user("Alice", "alice@example.com").cert;
    X509Certificate bob = TestCerts.user("Bob", "bob@example.com").cert;
    // Alice and Bob share the test CA as issuer, and TestCerts gives each certificate the next
    // serial number, so only the serial number tells them apart here.
    IssuerAndSerialNumber isn = new IssuerAndSerialNumber(alice);
    assertTrue(isn.identifiesCert(alice));
    assertFalse(isn.identifiesCert(bob));
    // right serial number, wrong issuer
    assertFalse(new IssuerAndSerialNumber((Name)alice.getSubjectDN(), alice.getSerialNumber())
        .identifiesCert(alice));

    // Goes through toASN1Object, DER encoding and decoding. The decoded object must still match
    // Alice and must equal the original with the same hash code, so equality cannot rest on object
    // identity.
    IssuerAndSerialNumber parsed = new IssuerAndSerialNumber(DerCoder.decode(DerCoder.encode(isn.toASN1Object())));
    assertTrue(parsed.identifiesCert(alice));
    assertEquals(isn, parsed);
    assertEquals(isn.hashCode(), parsed.hashCode());
    assertFalse(parsed.equals(new IssuerAndSerialNumber(bob)));
  }

  /** Two certificates and an attribute certificate encode and parse back, each in its own list. */
  @Test
  public void testEncodeParse() throws Exception {
    TestCerts.Entity ca = TestCerts.ca();
    X509Certificate alice = TestCerts.user("Alice", "alice@example.com").cert;
    long now = System.currentTimeMillis();
    // The holder refers to Alice's certificate and the issuer is named like the test CA. The
    // serial number is 4711, and validity runs from one hour ago (3600000 ms) to one day ahead
    // (86400000 ms).
    X509v2AttributeCertificateBuilder b = new X509v2AttributeCertificateBuilder(
        new AttributeCertificateHolder(new X509CertificateHolder(alice.getEncoded())),
        new AttributeCertificateIssuer(new X500Name("CN=Test CA,O=Security")), BigInteger.valueOf(4711),
        new Date(now - 3600000L), new Date(now + 86400000L));
    // One attribute with a UTF8 string value, enough to make a valid attribute certificate.
    b.addAttribute(new ASN1ObjectIdentifier("2.5.4.72"), new DERUTF8String("mail user"));
    byte[] acDer = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.key())).getEncoded();
    // Re-parsed with the library's AttributeCertificate so it can be passed in the same
    // Certificate array as the X.509 certificates.
    AttributeCertificate ac = new AttributeCertificate(new ByteArrayInputStream(acDer));

    CertificateSet set = new CertificateSet();
    // Mixed order: two X.509 certificates and then the attribute certificate, which parsing must
    // separate.
    set.setCertificates(new Certificate[] { alice, ca.cert, ac });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    set.writeTo(out);

    CertificateSet parsed = new CertificateSet(new ByteArrayInputStream(out.toByteArray()));
    // The X.509 certificates come back in the order given, without the attribute certificate.
    assertArrayEquals(new X509Certificate[] { alice, ca.cert }, parsed.getX509Certificates());
    assertEquals(1, parsed.getAttributeCertificates().length);
    assertEquals(alice, parsed.getX509Certificate(new IssuerAndSerialNumber(alice)));
    // A newly issued certificate for Bob is not in the set, so the lookup gives null.
    assertNull(parsed.getX509Certificate(new IssuerAndSerialNumber(TestCerts.user("Bob", "b@x.org").cert)));
  }
}
