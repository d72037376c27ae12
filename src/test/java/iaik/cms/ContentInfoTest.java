/*
 * Tests that ContentInfo and ContentInfoStream turn a content type into its registered class. Each
 * of six contents (Data, DigestedData, SignedData, EnvelopedData, EncryptedData and an ESS
 * Receipt) is encoded both by ContentInfo.toByteArray and by ContentInfoStream.writeTo. Each
 * encoding is then parsed by both parsers, which must report the same type: ContentInfo gives the
 * in-memory class and ContentInfoStream the matching stream class. One EnvelopedData is then
 * decrypted through the streaming parser, and an unregistered type must be refused by both.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.TestCerts;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.Receipt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * ContentInfo dispatch: every registered content type, parsed by ContentInfo and ContentInfoStream,
 * gives its registered class.
 */
public class ContentInfoTest {

  private static final byte[] TEXT = "ContentInfo: one text in every content type.".getBytes();
  /**
   * Password for the PBE-based EncryptedData.
   */
  private static final char[] PASSWORD = "pass".toCharArray();

  /** The in-memory encodings (ContentInfo) and the streamed ones (ContentInfoStream) give the registered classes. */
  @Test
  public void testDispatch() throws Exception {
    TestCerts.Entity alice = TestCerts.user("Alice", "alice@example.com");
    SignedData sd = new SignedData(TEXT, SignedData.IMPLICIT);
    // One signer, Alice, using SHA-1, so the SignedData has a complete signer entry to encode.
    sd.addSignerInfo(new SignerInfo(new IssuerAndSerialNumber(alice.cert), AlgorithmID.sha1, alice.key()));
    EnvelopedData ed = new EnvelopedData(TEXT, AlgorithmID.des_EDE3_CBC);
    // Alice is the RSA key transport recipient, so her private key can decrypt the EnvelopedData
    // later.
    ed.addRecipientInfo(new KeyTransRecipientInfo(alice.cert, AlgorithmID.rsaEncryption));
    Content[] contents = { new Data(TEXT), new DigestedData(TEXT, AlgorithmID.sha1, DigestedData.IMPLICIT), sd, ed,
        new EncryptedData(TEXT, AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC, PASSWORD),
        new Receipt(ObjectID.cms_data, new ContentIdentifier("msg-1".getBytes()), new byte[] { 1, 2, 3 }) };
    // Parallel to contents index by index; Receipt has no stream variant, so its own class is
    // expected from both parsers.
    Class[] streamClasses = { DataStream.class, DigestedDataStream.class, SignedDataStream.class,
        EnvelopedDataStream.class, EncryptedDataStream.class, Receipt.class };

    for (int i = 0; i < contents.length; i++) {
      byte[] definite = new ContentInfo(contents[i]).toByteArray();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new ContentInfoStream(contents[i]).writeTo(out);
      // Both encodings of every content must parse with both parsers, so each parser is checked
      // against the other's output.
      byte[][] encodings = { definite, out.toByteArray() };
      for (int e = 0; e < encodings.length; e++) {
        ContentInfo ci = new ContentInfo(new ByteArrayInputStream(encodings[e]));
        assertEquals(contents[i].getContentType(), ci.getContentType());
        assertEquals(contents[i].getClass(), ci.getContent().getClass());

        ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(encodings[e]));
        assertEquals(contents[i].getContentType(), cis.getContentType());
        assertEquals(streamClasses[i], cis.getContent().getClass());
      }
    }
    // the dispatched content is the one encoded
    ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(new ContentInfo(ed).toByteArray()));
    EnvelopedDataStream eds = (EnvelopedDataStream)cis.getContent();
    // Alice's private key and certificate select her recipient entry; reading the whole stream
    // must give back TEXT.
    eds.setupCipher(alice.key(), alice.cert);
    assertArrayEquals(TEXT, TestCerts.readAll(eds.getInputStream()));
  }

  /** An unregistered content type is refused by both. */
  @Test
  public void testUnknownTypeFails() throws Exception {
    // Shaped like a ContentInfo, with an explicit [0] OCTET STRING, so only the unregistered
    // object identifier is wrong.
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new ObjectID("1.2.3.4.5"));
    seq.addComponent(new CON_SPEC(0, new OCTET_STRING(TEXT)));
    byte[] enc = DerCoder.encode(seq);
    try {
      new ContentInfo(new ByteArrayInputStream(enc));
      fail("unknown type parsed by ContentInfo");
    } catch (CMSParsingException ex) {
      // expected
    }
    try {
      // getContent is called too, so the CMSParsingException may come from either the constructor
      // or the content lookup.
      new ContentInfoStream(new ByteArrayInputStream(enc)).getContent();
      fail("unknown type parsed by ContentInfoStream");
    } catch (CMSParsingException ex) {
      // expected
    }
  }
}
