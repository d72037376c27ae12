package iaik.cms;

import iaik.TestCerts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * CMS Data (job 1): wrap, encode, parse back; the BER rules it rests on.
 */
public class DataTest {

  private static final byte[] TEXT = "CMS Data: some octets to wrap, longer than one block.".getBytes();

  /** Job 1: definite and block-wise encodings, parsed back through Data, DataStream and ContentInfo(Stream). */
  @Test
  public void testWrapEncodeParse() throws Exception {
    // definite length: a primitive OCTET STRING
    byte[] enc = new Data(TEXT).getEncoded();
    assertEquals(0x04, enc[0]);
    assertArrayEquals(TEXT, new Data(new ByteArrayInputStream(enc)).getData());
    assertArrayEquals(TEXT, TestCerts.readAll(new DataStream(new ByteArrayInputStream(enc)).getInputStream()));

    // with a block size: constructed OCTET STRING of indefinite length
    enc = new Data(TEXT, 8).getEncoded();
    assertEquals(0x24, enc[0] & 0xff);
    assertEquals(0x80, enc[1] & 0xff);
    assertArrayEquals(TEXT, new Data(new ByteArrayInputStream(enc)).getData());
    assertArrayEquals(TEXT, TestCerts.readAll(new DataStream(new ByteArrayInputStream(enc)).getInputStream()));

    // through ContentInfo and its registry, both lengths
    for (int bs = 0; bs <= 8; bs += 8) {
      byte[] ci = new ContentInfo(new Data(TEXT, bs)).toByteArray();
      ContentInfo parsed = new ContentInfo(new ByteArrayInputStream(ci));
      assertEquals(ObjectID.cms_data, parsed.getContentType());
      assertArrayEquals(TEXT, ((Data)parsed.getContent()).getData());
    }

    // through ContentInfoStream, the content streamed in blocks
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(new DataStream(new ByteArrayInputStream(TEXT), 8)).writeTo(out);
    ContentInfoStream cis = new ContentInfoStream(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(ObjectID.cms_data, cis.getContentType());
    DataStream ds = (DataStream)cis.getContent();
    assertArrayEquals(TEXT, TestCerts.readAll(ds.getInputStream()));
  }

  /** Hand-made BER: indefinite, constructed (nested, empty segment), also inside an indefinite ContentInfo. */
  @Test
  public void testIndefiniteConstructedParses() throws Exception {
    byte[] ber = {
      0x24, (byte)0x80,
        0x04, 0x02, 'a', 'b',
        0x04, 0x00,
        0x24, 0x03, 0x04, 0x01, 'c',
        0x24, (byte)0x80, 0x04, 0x03, 'd', 'e', 'f', 0x00, 0x00,
      0x00, 0x00 };
    byte[] oid = { 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x07, 0x01 };
    ByteArrayOutputStream ci = new ByteArrayOutputStream();
    ci.write(new byte[] { 0x30, (byte)0x80 });
    ci.write(oid);
    ci.write(new byte[] { (byte)0xa0, (byte)0x80 });
    ci.write(ber);
    ci.write(new byte[] { 0, 0, 0, 0 });
    byte[][] encodings = { ber, ci.toByteArray() };
    byte[] expected = "abcdef".getBytes();
    for (int i = 0; i < encodings.length; i++) {
      assertArrayEquals(expected, new Data(new ByteArrayInputStream(encodings[i])).getData());
      assertArrayEquals(expected, TestCerts.readAll(new DataStream(new ByteArrayInputStream(encodings[i])).getInputStream()));
    }
    assertArrayEquals(expected,
        ((Data)new ContentInfo(new ByteArrayInputStream(ci.toByteArray())).getContent()).getData());
  }

  /** Every cut into the content of a definite, an indefinite and a ContentInfo encoding fails. */
  @Test
  public void testTruncatedOrWrongFails() throws Exception {
    // the ContentInfo ends with the end-of-contents octets of [0] and SEQUENCE, after the content
    byte[][] encodings = { new Data(TEXT).getEncoded(), new Data(TEXT, 8).getEncoded(),
        new ContentInfo(new Data(TEXT, 8)).toByteArray() };
    int[] trailer = { 0, 0, 4 };
    for (int e = 0; e < encodings.length; e++) {
      for (int len = 0; len < encodings[e].length - trailer[e]; len++) {
        byte[] cut = new byte[len];
        System.arraycopy(encodings[e], 0, cut, 0, len);
        try {
          new Data(new ByteArrayInputStream(cut));
          fail("Data parsed " + len + " of " + encodings[e].length + " bytes");
        } catch (Exception ex) {
          // expected
        }
        try {
          TestCerts.readAll(new DataStream(new ByteArrayInputStream(cut)).getInputStream());
          fail("DataStream read " + len + " of " + encodings[e].length + " bytes");
        } catch (Exception ex) {
          // expected
        }
      }
    }
    // a ContentInfo of another type is no Data
    byte[] ci = new ContentInfo(new Data(TEXT)).toByteArray();
    int at = TestCerts.indexOf(ci, new byte[] { 0x07, 0x01 });
    ci[at + 1] = 0x05;
    try {
      new DataStream(new ByteArrayInputStream(ci));
      fail("Content type not checked");
    } catch (CMSParsingException ex) {
      assertTrue(ex.getMessage().indexOf("Data") >= 0);
    }
  }
}
