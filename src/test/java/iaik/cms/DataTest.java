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
 * CMS Data: wrap, encode, parse back; another content type is refused.
 */
public class DataTest {

  private static final byte[] TEXT = "CMS Data: some octets to wrap, longer than one block.".getBytes();

  /** Definite and block-wise encodings, parsed back through Data, DataStream and ContentInfo(Stream). */
  @Test
  public void testWrapEncodeParse() throws Exception {
    // definite length: a primitive OCTET STRING
    byte[] enc = new Data(TEXT).getEncoded();
    // 0x04 is the tag of a primitive OCTET STRING.
    assertEquals(0x04, enc[0]);
    assertArrayEquals(TEXT, new Data(new ByteArrayInputStream(enc)).getData());
    assertArrayEquals(TEXT, TestCerts.readAll(new DataStream(new ByteArrayInputStream(enc)).getInputStream()));

    // with a block size: constructed OCTET STRING of indefinite length
    enc = new Data(TEXT, 8).getEncoded();
    // 0x24 is a constructed OCTET STRING, and a length byte of 0x80 means indefinite length. The
    // mask is needed because 0x80 as a Java byte is -128.
    assertEquals(0x24, enc[0] & 0xff);
    assertEquals(0x80, enc[1] & 0xff);
    // The 53 text bytes in 8-byte blocks make six full blocks and one of 5.
    assertArrayEquals(TEXT, new Data(new ByteArrayInputStream(enc)).getData());
    assertArrayEquals(TEXT, TestCerts.readAll(new DataStream(new ByteArrayInputStream(enc)).getInputStream()));

    // through ContentInfo and its registry, both lengths
    for (int bs = 0; bs <= 8; bs += 8) {
      // Runs with bs 0, then bs 8; the loop ends when bs reaches 16.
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

  /** A ContentInfo of another type is no Data. */
  @Test
  public void testWrongContentTypeFails() throws Exception {
    byte[] ci = new ContentInfo(new Data(TEXT)).toByteArray();
    // Changes the byte after the first 0x07 0x01 pair, which gives another content type. The
    // parser must refuse it and name Data in its message.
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
