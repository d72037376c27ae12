package iaik.cms;

import iaik.TestCerts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.junit.Test;

/**
 * CMS DigestedData (job 2): SHA-1 and MD5, implicit and explicit, in memory and streamed.
 */
public class DigestedDataTest {

  private static final byte[] TEXT = "DigestedData: the content whose digest travels with it.".getBytes();
  private static final AlgorithmID[] ALGS = { AlgorithmID.sha1, AlgorithmID.md5 };
  private static final String[] JCA = { "SHA-1", "MD5" };

  /** The encoding with one byte changed in the first (8-byte) block of the content. */
  static byte[] alter(byte[] enc, byte[] content) {
    byte[] copy = (byte[])enc.clone();
    for (int i = 0; i + content.length <= copy.length; i++) {
      if (copy[i] == content[0] && copy[i + 1] == content[1] && copy[i + 2] == content[2]) {
        copy[i + 2] ^= 1;
        return copy;
      }
    }
    throw new IllegalArgumentException("content not found in encoding");
  }

  /** Job 2 in memory: implicit and explicit, the digest is that of the content; altered content gives false. */
  @Test
  public void testDigestedData() throws Exception {
    byte[] other = (byte[])TEXT.clone();
    other[0] ^= 1;
    for (int a = 0; a < ALGS.length; a++) {
      byte[] expected = MessageDigest.getInstance(JCA[a]).digest(TEXT);
      // implicit
      byte[] enc = new DigestedData(TEXT, ALGS[a], DigestedData.IMPLICIT).getEncoded();
      DigestedData dd = new DigestedData(new ByteArrayInputStream(enc));
      assertEquals(ALGS[a], dd.getDigestAlgorithm());
      assertArrayEquals(TEXT, dd.getContent());
      assertArrayEquals(expected, dd.getDigest());
      assertTrue(dd.verify());
      assertFalse(new DigestedData(new ByteArrayInputStream(alter(enc, TEXT))).verify());

      // explicit: the content is not in the encoding and is given to the receiver separately
      enc = new DigestedData(TEXT, ALGS[a], DigestedData.EXPLICIT).getEncoded();
      assertTrue(TestCerts.indexOf(enc, TEXT) < 0);
      dd = new DigestedData(TEXT, ALGS[a]);
      dd.decode(new ByteArrayInputStream(enc));
      assertArrayEquals(expected, dd.getDigest());
      assertTrue(dd.verify());
      dd = new DigestedData(other, ALGS[a]);
      dd.decode(new ByteArrayInputStream(enc));
      assertFalse(dd.verify());
    }
  }

  /** Job 2 streamed: writeTo with a block size, content read from the parsed stream, then verify. */
  @Test
  public void testDigestedDataStream() throws Exception {
    byte[] other = (byte[])TEXT.clone();
    other[0] ^= 1;
    for (int a = 0; a < ALGS.length; a++) {
      byte[] expected = MessageDigest.getInstance(JCA[a]).digest(TEXT);
      // implicit, block-wise (indefinite length)
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new DigestedDataStream(new ByteArrayInputStream(TEXT), ALGS[a], DigestedDataStream.IMPLICIT).writeTo(out, 8);
      byte[] enc = out.toByteArray();
      DigestedDataStream dds = new DigestedDataStream(new ByteArrayInputStream(enc));
      assertNull(dds.getDigest());
      assertArrayEquals(TEXT, TestCerts.readAll(dds.getInputStream()));
      assertArrayEquals(expected, dds.getDigest());
      assertTrue(dds.verify());
      // the stream parser also reads the in-memory (definite) encoding
      dds = new DigestedDataStream(new ByteArrayInputStream(
          new DigestedData(TEXT, ALGS[a], DigestedData.IMPLICIT).getEncoded()));
      TestCerts.readAll(dds.getInputStream());
      assertTrue(dds.verify());
      dds = new DigestedDataStream(new ByteArrayInputStream(alter(enc, TEXT)));
      TestCerts.readAll(dds.getInputStream());
      assertFalse(dds.verify());

      // explicit: the sender reads the content (sent separately) before writing
      DigestedDataStream sender = new DigestedDataStream(new ByteArrayInputStream(TEXT), ALGS[a],
          DigestedDataStream.EXPLICIT);
      assertArrayEquals(TEXT, TestCerts.readAll(sender.getInputStream()));
      out = new ByteArrayOutputStream();
      sender.writeTo(out);
      enc = out.toByteArray();
      assertTrue(TestCerts.indexOf(enc, TEXT) < 0);
      dds = new DigestedDataStream(new ByteArrayInputStream(TEXT), ALGS[a]);
      dds.decode(new ByteArrayInputStream(enc));
      assertArrayEquals(expected, dds.getDigest());
      TestCerts.readAll(dds.getInputStream());
      assertTrue(dds.verify());
      dds = new DigestedDataStream(new ByteArrayInputStream(other), ALGS[a]);
      dds.decode(new ByteArrayInputStream(enc));
      TestCerts.readAll(dds.getInputStream());
      assertFalse(dds.verify());
    }
  }
}
