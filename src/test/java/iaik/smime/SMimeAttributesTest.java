/*
 * Checks that the standard S/MIME signed attributes from SMimeUtil survive signing, encoding and
 * parsing. The loop runs once with an IssuerAndSerialNumber and once with a SubjectKeyID for a
 * separate encryption certificate. Each time the attributes go on a SHA-1 signer for Alice, and
 * the parsed SignedData is verified. Every attribute is then read back by OID: content type,
 * signing time, capabilities, encryption key preference, and the MSOE preference where present. A
 * last call without an identifier checks the smaller attribute set.
 */
package iaik.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.TestCerts;
import iaik.asn1.ASN;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * S/MIME attributes: the standard attributes on a signer, parsed back through the Attribute registry.
 */
public class SMimeAttributesTest {

  /** By IssuerAndSerialNumber with the MSOE attribute, and by SubjectKeyID (no MSOE attribute). */
  @Test
  public void testStandardAttributes() throws Exception {
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.com");
    // A second certificate for the same address; only its identifiers go into the preference
    // attributes and nobody signs with it.
    X509Certificate encCert = TestCerts.user("Alice (encryption)", "alice@example.com").cert;
    CertificateIdentifier[] ids = { new IssuerAndSerialNumber(encCert), new SubjectKeyID(encCert) };
    for (int i = 0; i < ids.length; i++) {
      Attribute[] attrs = SMimeUtil.createStandardAttributes(ids[i], true, ObjectID.cms_data);
      // IssuerAndSerialNumber adds the MSOE preference, giving 5 attributes, while SubjectKeyID
      // gives 4.
      assertEquals(i == 0 ? 5 : 4, attrs.length);
      // Truncated to whole seconds, for example 1234567 becomes 1234000, so a signing time encoded
      // without milliseconds still counts as at or after before.
      long before = System.currentTimeMillis() / 1000 * 1000;
      SignedData sd = new SignedData("text".getBytes(), SignedData.IMPLICIT);
      SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha1, alice.key());
      si.setSignedAttributes(attrs);
      sd.addSignerInfo(si);
      SignedData parsed = new SignedData(new ByteArrayInputStream(sd.getEncoded()));
      // verify throws on a bad signature, so reaching the next line means Alice's signature held.
      parsed.verify(alice.cert.getPublicKey(), 0);
      SignerInfo p = parsed.getSignerInfos()[0];

      assertEquals(ObjectID.cms_data, ((CMSContentType)p.getSignedAttributeValue(CMSContentType.oid)).get());
      long time = ((SigningTime)p.getSignedAttributeValue(SigningTime.oid)).get().getTime();
      assertTrue(time >= before && time <= System.currentTimeMillis());

      SMIMECapability[] caps = ((SMIMECapabilities)p.getSignedAttributeValue(SMIMECapabilities.oid)).getCapabilities();
      // The capabilities are compared as DER-encoded sequences rather than as objects; index 2 is
      // where this call places the capabilities attribute.
      SMIMECapability[] expected = ((SMIMECapabilities)attrs[2].getAttributeValue()).getCapabilities();
      assertArrayEquals(DerCoder.encode(ASN.createSequenceOf(expected)), DerCoder.encode(ASN.createSequenceOf(caps)));
      assertEquals(AlgorithmID.des_EDE3_CBC.getAlgorithm(), caps[0].getCapabilityID());
      // Triple-DES and 128-bit RC2 only: no 64- or 40-bit RC2 is offered
      assertEquals(2, caps.length);
      // Filtering the capabilities by the RC2 OID leaves a single entry.
      assertEquals(1, ((SMIMECapabilities)p.getSignedAttributeValue(SMIMECapabilities.oid))
          .getCapabilities(AlgorithmID.rc2_CBC.getAlgorithm()).length);

      CertificateIdentifier pref = ((SMIMEEncryptionKeyPreference)p.getSignedAttributeValue(
          SMIMEEncryptionKeyPreference.oid)).getEncryptionCertID();
      // The parsed preference equals the identifier it was built from and still identifies
      // encCert.
      assertEquals(ids[i], pref);
      assertTrue(pref.identifiesCert(encCert));
      MSOEEncryptionKeyPreference msoe = (MSOEEncryptionKeyPreference)p.getSignedAttributeValue(
          MSOEEncryptionKeyPreference.oid);
      // The MSOE attribute is present only in the IssuerAndSerialNumber pass; in the SubjectKeyID
      // pass the lookup returns null.
      if (i == 0) {
        assertEquals(ids[0], msoe.getEncryptionCertID());
      } else {
        assertNull(msoe);
      }
    }
    // without a certificate identifier: content type, signing time and capabilities only
    Attribute[] attrs = SMimeUtil.createStandardAttributes(null, true);
    // This overload takes no content type; with a null identifier neither preference attribute is
    // added.
    assertEquals(3, attrs.length);
  }
}
