package iaik.smime.ess;

import static iaik.TestCerts.mailbox;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESS signed receipts (RFC 2634 section 2): request, signed receipt, match against the original signature.
 */
public class ReceiptTest {

  private static TestCerts.Entity sender;
  private static TestCerts.Entity recipient;

  @BeforeClass
  public static void keys() throws Exception {
    sender = TestCerts.user("Sender", "sender@example.com");
    recipient = TestCerts.user("Recipient", "recipient@example.com");
  }

  /** The sender signs text with a receipt request; returns its own signer info and the one the recipient verified. */
  static SignerInfo[] signWithRequest(byte[] text, ReceiptRequest request) throws Exception {
    // Index 0 is the sender's own SignerInfo and index 1 the one the recipient parsed and
    // verified; the tests below depend on this order.
    return EssAttributesTest.sign(sender, text, new AttributeValue[] { request });
  }

  /** The recipient's signed receipt for the given signer info, written as a mail body and read back. */
  static ReceiptContent receiptFor(SignerInfo si) throws Exception {
    ReceiptContent rc = new ReceiptContent(si);
    // The recipient signs the receipt with its own key, using SHA-1 and RSA.
    rc.setSigner(recipient.key(), recipient.cert, AlgorithmID.sha1, AlgorithmID.rsaEncryption, null, false);
    // The recipient's certificate goes into the receipt so that verify() can return it, as
    // testSignedReceipt expects.
    rc.setCertificates(new Certificate[] { recipient.cert });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    rc.writeTo(out);
    // The receipt is written as a mail body and re-read through a data source, so the mail form
    // must round-trip; the check below requires the source's open count to be 0 after parsing.
    TestCerts.CountingDataSource ds = new TestCerts.CountingDataSource(out.toByteArray(), rc.getContentType());
    ReceiptContent parsed = new ReceiptContent(ds);
    assertEquals(0, ds.open);
    return parsed;
  }

  /** Request, signed receipt, verified and matched by the sender to its own signer info. */
  @Test
  public void testSignedReceipt() throws Exception {
    ContentIdentifier cid = new ContentIdentifier(sender.cert.getPublicKey(), new Date(), new byte[] { 1, 2, 3 });
    ReceiptRequest request = new ReceiptRequest(cid, new ReceiptsFrom(ReceiptsFrom.ALL_RECIPIENTS),
        mailbox("sender@example.com"));
    SignerInfo[] signed = signWithRequest("Please confirm.".getBytes(), request);
    SignerInfo sent = signed[0];
    SignerInfo received = signed[1];
    // The request is read from the recipient's parsed copy, so it must survive encoding unchanged.
    ReceiptRequest got = (ReceiptRequest)received.getSignedAttributeValue(ReceiptRequest.oid);
    assertEquals(request, got);

    // The receipt is built from the recipient's SignerInfo, the only one a recipient holds.
    ReceiptContent receipt = receiptFor(received);
    assertEquals(recipient.cert, receipt.verify());
    Receipt r = receipt.getReceipt();
    assertEquals(1, r.getVersion());
    assertEquals(ObjectID.cms_data, r.getReceiptContentType());
    assertEquals(cid, r.getSignedContentIdentifier());
    // the sender matches the receipt to its own signer info
    assertArrayEquals(sent.getSignatureValue(), r.getOriginatorSignatureValue());
    SignerInfo receiptSigner = receipt.getSignerInfos()[0];
    assertEquals(ObjectID.receipt,
        ((CMSContentType)receiptSigner.getSignedAttributeValue(CMSContentType.oid)).get());
    MsgSigDigest digest = (MsgSigDigest)receiptSigner.getSignedAttributeValue(MsgSigDigest.oid);
    // msgSigDigest is computed from the sender's SignerInfo, the digest of its signed attributes,
    // and must equal what the recipient put into the receipt.
    assertEquals(new MsgSigDigest(sent), digest);
    // the signed receipt is a SignedData registered in ContentInfo, its content the receipt
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    receipt.writeTo(out);
    SignedData sd = (SignedData)new ContentInfo(new ByteArrayInputStream(out.toByteArray())).getContent();
    assertEquals(ObjectID.receipt, sd.getEncapsulatedContentType());
    // The encapsulated content of the SignedData decodes to a Receipt equal to the one the receipt
    // content reports.
    assertEquals(r, new Receipt(new ByteArrayInputStream(sd.getContent())));
  }

  /** Two receipts for messages with the same content identifier: only msgSigDigest and signature tell them apart. */
  @Test
  public void testMsgSigDigestTellsReceiptsApart() throws Exception {
    // Both messages reuse this identifier, so only signature-dependent fields can differ.
    ContentIdentifier cid = new ContentIdentifier("message-1".getBytes());
    ReceiptRequest request = new ReceiptRequest(cid, new ReceiptsFrom(ReceiptsFrom.FIRST_TIER_RECIPIENTS),
        mailbox("sender@example.com"));
    SignerInfo[] first = signWithRequest("first".getBytes(), request);
    SignerInfo[] second = signWithRequest("second".getBytes(), request);
    ReceiptContent forFirst = receiptFor(first[1]);
    ReceiptContent forSecond = receiptFor(second[1]);
    assertEquals(forFirst.getReceipt().getSignedContentIdentifier(), forSecond.getReceipt().getSignedContentIdentifier());
    // The receipts differ although the identifier is equal, because the originator signature
    // values differ.
    assertFalse(forFirst.getReceipt().equals(forSecond.getReceipt()));

    // The value built from the sender's digest must equal the receipt's attribute, which
    // testSignedReceipt built from the whole SignerInfo.
    MsgSigDigest expected = new MsgSigDigest(first[0].getDigest());
    assertEquals(expected, forFirst.getSignerInfos()[0].getSignedAttributeValue(MsgSigDigest.oid));
    assertFalse(expected.equals(forSecond.getSignerInfos()[0].getSignedAttributeValue(MsgSigDigest.oid)));
  }

  /** ReceiptsFrom as a list of GeneralNames: the request round-trips with its names. */
  @Test
  public void testReceiptsFromListRoundTrip() throws Exception {
    GeneralNames first = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "a@example.com"));
    GeneralNames second = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "b@example.com"));
    // The second entry carries two names of different kinds, so a multi-name GeneralNames must
    // round-trip too.
    second.addName(new GeneralName(GeneralName.dNSName, "example.com"));
    ReceiptsFrom from = new ReceiptsFrom(new GeneralNames[] { first, second });
    ReceiptRequest request = new ReceiptRequest(new ContentIdentifier("id".getBytes()), from,
        mailbox("sender@example.com"));
    ReceiptRequest parsed = (ReceiptRequest)signWithRequest("list".getBytes(), request)[1]
        .getSignedAttributeValue(ReceiptRequest.oid);
    assertEquals(request, parsed);
  }

  /** The parts a receipt and a content reference need, and a receipt for a message that asked for none, are refused. */
  @Test
  public void testMissingPartsRejected() throws Exception {
    ContentIdentifier cid = new ContentIdentifier("id".getBytes());
    // An empty request still gives a toString that reports the empty receiptsTo list instead of
    // throwing.
    assertTrue(new ReceiptRequest().toString().indexOf("Empty receiptsTo list") >= 0);
    try {
      // A null signature value is refused at construction with IllegalArgumentException.
      new Receipt(ObjectID.cms_data, cid, null);
      fail("Receipt without originator signature value");
    } catch (IllegalArgumentException ex) {
      assertTrue(ex.getMessage().indexOf("signature value") >= 0);
    }
    try {
      new ContentReference(ObjectID.cms_data, cid, null);
      fail("ContentReference without originator signature value");
    } catch (IllegalArgumentException ex) {
      assertTrue(ex.getMessage().indexOf("signature value") >= 0);
    }
    // The only signed attribute is the content identifier, with no ReceiptRequest, so a receipt
    // for this message must be refused with ESSException.
    SignerInfo unrequested = EssAttributesTest.signAndParse(sender, "no receipt wanted".getBytes(),
        new AttributeValue[] { cid });
    try {
      new ReceiptContent(unrequested);
      fail("Receipt for a message without ReceiptRequest");
    } catch (ESSException ex) {
      assertTrue(ex.getMessage().indexOf("ReceiptRequest") >= 0);
    }
  }
}
