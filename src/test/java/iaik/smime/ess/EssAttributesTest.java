/*
 * Checks that ESS attributes survive DER encoding as signed attributes in a CMS SignedData. sign
 * puts a CMSContentType attribute and the given values on a SHA-1 signer info, encodes the
 * ContentInfo, then parses and verifies it. It returns both the signer-side and the parsed signer
 * info. Tests fetch each value back by its oid and compare it with equals. Overflow and
 * malformed-input cases decode DER directly and expect MLExpansionHistoryOverflowException or
 * CodingException. The one signer entity is made once in keys and shared by all tests.
 */
package iaik.smime.ess;

import static iaik.TestCerts.mailbox;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.attributes.CMSContentType;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESS attributes on a signer: security labels, mailing list history, content attributes.
 */
public class EssAttributesTest {

  private static final ObjectID POLICY = new ObjectID("1.3.6.1.4.1.99999.1.1");
  /**
   * No category class is registered for CATEGORY, so a parsed label holds it as
   * UnknownSecurityCategory.
   */
  private static final ObjectID CATEGORY = new ObjectID("1.3.6.1.4.1.99999.2.1");
  private static TestCerts.Entity signer;

  @BeforeClass
  public static void keys() throws Exception {
    signer = TestCerts.user("Signer", "signer@example.com");
  }

  /** Signs text with the values as signed attributes; the signer info parsed from the ContentInfo and verified. */
  static SignerInfo signAndParse(TestCerts.Entity who, byte[] text, AttributeValue[] values) throws Exception {
    // Index 1 is the parsed signer info; the signer's own copy at index 0 is dropped.
    return sign(who, text, values)[1];
  }

  /** As signAndParse; returns the signer's own signer info and the one parsed by the recipient. */
  static SignerInfo[] sign(TestCerts.Entity who, byte[] text, AttributeValue[] values) throws Exception {
    // One slot more than values: slot 0 always holds the content type attribute, and the given
    // values follow in order.
    Attribute[] attrs = new Attribute[values.length + 1];
    attrs[0] = new Attribute(new CMSContentType(ObjectID.cms_data));
    for (int i = 0; i < values.length; i++) {
      attrs[i + 1] = new Attribute(values[i]);
    }
    // IMPLICIT puts the text inside the SignedData, so the parsed content can be compared with it.
    SignedData sd = new SignedData(text, SignedDataStream.IMPLICIT);
    SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(who.cert), AlgorithmID.sha1, who.key());
    si.setSignedAttributes(attrs);
    sd.addSignerInfo(si);
    sd.setCertificates(new Certificate[] { who.cert });
    byte[] enc = new ContentInfo(sd).toByteArray();
    // Parsing from the encoded bytes means the returned signer info holds only what the DER
    // carries.
    SignedData parsed = (SignedData)new ContentInfo(new ByteArrayInputStream(enc)).getContent();
    // verify(0) checks the first signer and returns its certificate.
    assertEquals(who.cert, parsed.verify(0));
    assertArrayEquals(text, parsed.getContent());
    return new SignerInfo[] { si, parsed.getSignerInfos()[0] };
  }

  private static ESSSecurityLabel label(ObjectID policy, int classification, String mark) {
    ESSSecurityLabel label = new ESSSecurityLabel(policy);
    label.setSecurityClassification(classification);
    label.setPrivacyMark(new PrintableString(mark));
    // This category encodes as a UTF8String under CATEGORY.
    SecurityCategory category = new SecurityCategory() { // a user's own category class, not registered
      public String toString() { return "need to know"; }
      public ASN1Object toASN1Object() { return new UTF8String("need to know"); }
      public ObjectID getType() { return CATEGORY; }
      public void decode(ASN1Object asn1Object) { }
    };
    label.setSecurityCategories(new SecurityCategory[] { category });
    return label;
  }

  /** A security label with an unregistered category and equivalent labels, parsed back equal. */
  @Test
  public void testSecurityLabels() throws Exception {
    ESSSecurityLabel label = label(POLICY, ESSSecurityLabel.SECRET, "EYES ONLY");
    EquivalentLabels equivalent = new EquivalentLabels(new ESSSecurityLabel[] {
        label(new ObjectID("1.3.6.1.4.1.99999.1.2"), ESSSecurityLabel.CONFIDENTIAL, "RESTRICTED") });
    SignerInfo si = signAndParse(signer, "labelled".getBytes(), new AttributeValue[] { label, equivalent });

    ESSSecurityLabel got = (ESSSecurityLabel)si.getSignedAttributeValue(ESSSecurityLabel.oid);
    // The sent and parsed labels are equal, although the parsed category has another class.
    assertEquals(label, got);
    assertTrue(got.getSecurityCategories()[0] instanceof UnknownSecurityCategory);
    Set categories = new HashSet(Arrays.asList(label.getSecurityCategories()));
    // The HashSet lookup needs both hashCode and equals to agree between the original category and
    // the UnknownSecurityCategory.
    assertTrue(categories.contains(got.getSecurityCategories()[0]));
    // an empty label, as made for decoding, describes itself
    assertTrue(new ESSSecurityLabel().toString().indexOf("security-policy-identifier") >= 0);
    assertEquals(equivalent, si.getSignedAttributeValue(EquivalentLabels.oid));
  }

  /** An expansion history of three lists (both identifier kinds, all receipt policies) parsed back equal. */
  @Test
  public void testExpansionHistory() throws Exception {
    TestCerts.Entity list1 = TestCerts.user("List One", "list1@example.com");
    TestCerts.Entity list2 = TestCerts.user("List Two", "list2@example.com");
    Date time = new Date(1700000000000L);
    EntityIdentifier byIssuer = new EntityIdentifier(new IssuerAndSerialNumber(list1.cert));
    EntityIdentifier byKeyId = new EntityIdentifier(new SubjectKeyID(list2.cert));
    // The first and third entries name list1 by issuer and serial, the second names list2 by
    // subject key id, and all share one time.
    MLData[] data = { new MLData(byIssuer, time), new MLData(byKeyId, time), new MLData(byIssuer, time) };
    // One policy per entry, in order; only NONE has no mailbox.
    MLReceiptPolicy[] policies = { new MLReceiptPolicy(MLReceiptPolicy.NONE, null),
        new MLReceiptPolicy(MLReceiptPolicy.INSTEAD_OF, mailbox("owner@example.com")),
        new MLReceiptPolicy(MLReceiptPolicy.IN_ADDITION_TO, mailbox("audit@example.com")) };
    for (int i = 0; i < data.length; i++) {
      data[i].setMLReceiptPolicy(policies[i]);
    }
    MLExpansionHistory history = new MLExpansionHistory(data);

    SignerInfo si = signAndParse(signer, "expanded".getBytes(), new AttributeValue[] { history });
    MLExpansionHistory got = (MLExpansionHistory)si.getSignedAttributeValue(MLExpansionHistory.oid);
    assertEquals(history, got);
    // byKeyId appears only in the second entry, whose policy is INSTEAD_OF.
    assertEquals(MLReceiptPolicy.INSTEAD_OF, got.getMLData(byKeyId).getMLReceiptPolicy().getType());
    // An identifier in no entry gives null.
    assertNull(got.getMLData(new EntityIdentifier(new IssuerAndSerialNumber(signer.cert))));
  }

  /** Past UB_ML_EXPANSION_HISTORY entries: adding, setting and parsing all give MLExpansionHistoryOverflowException. */
  @Test
  public void testExpansionHistoryOverflow() throws Exception {
    // One entry more than the bound; full below holds exactly the bound.
    MLData[] data = new MLData[MLExpansionHistory.UB_ML_EXPANSION_HISTORY + 1];
    EntityIdentifier id = new EntityIdentifier(new IssuerAndSerialNumber(signer.cert));
    for (int i = 0; i < data.length; i++) {
      // Entries differ only in time, one second apart.
      data[i] = new MLData(id, new Date(1700000000000L + i * 1000L));
    }
    MLData[] full = new MLData[data.length - 1];
    System.arraycopy(data, 0, full, 0, full.length);
    MLExpansionHistory history = new MLExpansionHistory(full);
    try {
      history.addMLData(data[full.length]);
      fail("65th entry added");
    } catch (MLExpansionHistoryOverflowException ex) {
      // The exception carries the whole list that would have resulted, bound plus one entries.
      assertEquals(data.length, ex.getMLDataList().length);
    }
    // A failed add leaves the history at its former count.
    assertEquals(full.length, history.countMLDataEntries());
    try {
      new MLExpansionHistory(data);
      fail("65 entries set");
    } catch (MLExpansionHistoryOverflowException ex) {
      assertEquals(data.length, ex.getMLDataList().length);
    }
    try {
      // Decoding the raw list through the ASN.1 constructor checks the bound on parsing too.
      new MLExpansionHistory(DerCoder.decode(DerCoder.encode(ASN.createSequenceOf(data))));
      fail("65 entries parsed");
    } catch (MLExpansionHistoryOverflowException ex) {
      assertEquals(data.length, ex.getMLDataList().length);
    }
  }

  /** Content hints, identifier and reference as signed attributes, parsed back equal. */
  @Test
  public void testContentAttributes() throws Exception {
    ContentHints hints = new ContentHints(ObjectID.cms_data);
    hints.setContentDescription("a plain text note");
    // Built from the signer's public key, the current time and three bytes.
    ContentIdentifier cid = new ContentIdentifier(signer.cert.getPublicKey(), new Date(), new byte[] { 9, 8, 7 });
    ContentReference ref = new ContentReference(ObjectID.cms_signedData, new ContentIdentifier("earlier".getBytes()),
        new byte[] { 1, 2, 3, 4 });
    SignerInfo si = signAndParse(signer, "note".getBytes(), new AttributeValue[] { hints, cid, ref });

    ContentHints gotHints = (ContentHints)si.getSignedAttributeValue(ContentHints.oid);
    assertEquals(ObjectID.cms_data, gotHints.getContentType());
    assertEquals("a plain text note", gotHints.getContentDescription());
    assertEquals(cid, si.getSignedAttributeValue(ContentIdentifier.oid));
    assertEquals(ref, si.getSignedAttributeValue(ContentReference.oid));
    // A HashSet lookup checks that hashCode agrees with equals for the parsed reference.
    assertTrue(new HashSet(Arrays.asList(new Object[] { ref }))
        .contains(si.getSignedAttributeValue(ContentReference.oid)));
    // a content reference whose content type is no OBJECT IDENTIFIER
    SEQUENCE wrong = new SEQUENCE();
    // An OCTET STRING stands where the content type's OBJECT IDENTIFIER belongs.
    wrong.addComponent(new OCTET_STRING("data".getBytes()));
    wrong.addComponent(new OCTET_STRING("earlier".getBytes()));
    wrong.addComponent(new OCTET_STRING(new byte[] { 1, 2, 3, 4 }));
    try {
      // decode on an empty reference must reject this sequence with CodingException.
      new ContentReference().decode(DerCoder.decode(DerCoder.encode(wrong)));
      fail("malformed content reference decoded");
    } catch (CodingException ex) {
      // expected
    }

    // the description is optional
    ContentHints bare = new ContentHints(DerCoder.decode(DerCoder.encode(new ContentHints(ObjectID.receipt)
        .toASN1Object())));
    assertEquals(ObjectID.receipt, bare.getContentType());
    // Without a description, the decoded hints give null for it.
    assertNull(bare.getContentDescription());
  }
}
