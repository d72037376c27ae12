/*
 * Checks that a CMSCertList holding the test CA certificate, one end-entity certificate and one
 * CRL survives three round trips: writeTo into a byte stream, toByteArray, and Java serialization.
 * Each copy read back must give the two certificates in their original order and the single CRL,
 * with byte-identical encodings.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import iaik.TestCerts;
import iaik.x509.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.Certificate;

import org.junit.Test;

/**
 * Certificate list: certificates and CRLs written and read back.
 */
public class CMSCertListTest {

  /** Written by writeTo and toByteArray, and serialized; read back with the same certificates and CRL. */
  @Test
  public void testCertList() throws Exception {
    TestCerts.Entity ca = TestCerts.ca();
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.com");
    X509CRL crl = TestCerts.crl();

    // The list is filled once, so writeTo, toByteArray and serialization all encode the same
    // state.
    CMSCertList list = new CMSCertList();
    list.setCertificateList(new Certificate[] { ca.cert, alice.cert });
    list.setCRLList(new X509CRL[] { crl });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    list.writeTo(out);
    ByteArrayOutputStream ser = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(ser);
    oos.writeObject(list);
    oos.close();

    // The three parsed copies sit in one array so a single loop applies the same checks to each
    // encoding path.
    CMSCertList[] parsed = { new CMSCertList(new ByteArrayInputStream(out.toByteArray())),
        new CMSCertList(new ByteArrayInputStream(list.toByteArray())),
        (CMSCertList)new ObjectInputStream(new ByteArrayInputStream(ser.toByteArray())).readObject() };
    for (int i = 0; i < parsed.length; i++) {
      Certificate[] certs = parsed[i].getCertificateList();
      assertEquals(2, certs.length);
      // Comparing encodings checks both content and order: index 0 must be the CA certificate
      // because it was set first.
      assertArrayEquals(ca.cert.getEncoded(), certs[0].getEncoded());
      assertArrayEquals(alice.cert.getEncoded(), certs[1].getEncoded());
      X509CRL[] crls = parsed[i].getCRLList();
      assertEquals(1, crls.length);
      assertArrayEquals(crl.getEncoded(), crls[0].getEncoded());
    }
  }
}
