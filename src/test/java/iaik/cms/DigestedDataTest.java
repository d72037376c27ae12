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
 * CMS DigestedData: SHA-1 in memory and MD5 streamed, implicit and explicit.
 */
public class DigestedDataTest {

  private static final byte[] TEXT = "DigestedData: the content whose digest travels with it.".getBytes();

  /** The encoding with one byte changed in the first (8-byte) block of the content. */
  static byte[] alter(byte[] enc, byte[] content) {
    byte[] copy = (byte[])enc.clone();
    for (int i = 0; i + content.length <= copy.length; i++) {
      // Matches only the first three content bytes, so content needs at least three bytes.
      // Flipping the lowest bit of the third byte changes the content and so its digest.
      if (copy[i] == content[0] && copy[i + 1] == content[1] && copy[i + 2] == content[2]) {
        copy[i + 2] ^= 1;
        return copy;
      }
    }
    throw new IllegalArgumentException("content not found in encoding");
  }

  /** In memory (SHA-1): implicit and explicit, the digest is that of the content; altered content gives false. */
  @Test
  public void testDigestedData() throws Exception {
    byte[] other = (byte[])TEXT.clone();
    // other differs from TEXT only in the lowest bit of its first byte; as detached content it
    // must fail verification.
    other[0] ^= 1;
    byte[] expected = MessageDigest.getInstance("SHA-1").digest(TEXT);
    // implicit
    byte[] enc = new DigestedData(TEXT, AlgorithmID.sha1, DigestedData.IMPLICIT).getEncoded();
    DigestedData dd = new DigestedData(new ByteArrayInputStream(enc));
    assertEquals(AlgorithmID.sha1, dd.getDigestAlgorithm());
    assertArrayEquals(TEXT, dd.getContent());
    assertArrayEquals(expected, dd.getDigest());
    assertTrue(dd.verify());
    assertFalse(new DigestedData(new ByteArrayInputStream(alter(enc, TEXT))).verify());

    // explicit: the content is not in the encoding and is given to the receiver separately
    enc = new DigestedData(TEXT, AlgorithmID.sha1, DigestedData.EXPLICIT).getEncoded();
    // In EXPLICIT mode the content is left out of the encoding, so the receiver builds the object
    // from the content and algorithm first and then decodes.
    assertTrue(TestCerts.indexOf(enc, TEXT) < 0);
    dd = new DigestedData(TEXT, AlgorithmID.sha1);
    dd.decode(new ByteArrayInputStream(enc));
    assertArrayEquals(expected, dd.getDigest());
    assertTrue(dd.verify());
    dd = new DigestedData(other, AlgorithmID.sha1);
    dd.decode(new ByteArrayInputStream(enc));
    assertFalse(dd.verify());
  }

  /** Streamed (MD5): writeTo with a block size, content read from the parsed stream, then verify. */
  @Test
  public void testDigestedDataStream() throws Exception {
    byte[] other = (byte[])TEXT.clone();
    other[0] ^= 1;
    byte[] expected = MessageDigest.getInstance("MD5").digest(TEXT);
    // implicit, block-wise (indefinite length)
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The 55 text bytes in 8-byte blocks make six full blocks and one of 7, written with
    // indefinite length.
    new DigestedDataStream(new ByteArrayInputStream(TEXT), AlgorithmID.md5, DigestedDataStream.IMPLICIT).writeTo(out, 8);
    byte[] enc = out.toByteArray();
    DigestedDataStream dds = new DigestedDataStream(new ByteArrayInputStream(enc));
    // The digest follows the content in the encoding, so it is unknown until the content has been
    // read.
    assertNull(dds.getDigest());
    assertArrayEquals(TEXT, TestCerts.readAll(dds.getInputStream()));
    assertArrayEquals(expected, dds.getDigest());
    assertTrue(dds.verify());
    // the stream parser also reads the in-memory (definite) encoding
    dds = new DigestedDataStream(new ByteArrayInputStream(
        new DigestedData(TEXT, AlgorithmID.md5, DigestedData.IMPLICIT).getEncoded()));
    // The content must be read before verify, because the digest is computed while reading.
    TestCerts.readAll(dds.getInputStream());
    assertTrue(dds.verify());
    dds = new DigestedDataStream(new ByteArrayInputStream(alter(enc, TEXT)));
    TestCerts.readAll(dds.getInputStream());
    assertFalse(dds.verify());

    // explicit: the sender reads the content (sent separately) before writing
    DigestedDataStream sender = new DigestedDataStream(new ByteArrayInputStream(TEXT), AlgorithmID.md5,
        DigestedDataStream.EXPLICIT);
    // In EXPLICIT mode the sender's digest comes from reading its input, so the input must be read
    // to the end before writeTo.
    assertArrayEquals(TEXT, TestCerts.readAll(sender.getInputStream()));
    out = new ByteArrayOutputStream();
    sender.writeTo(out);
    enc = out.toByteArray();
    assertTrue(TestCerts.indexOf(enc, TEXT) < 0);
    // The receiver gets the content as a stream and the rest through decode; reading the stream
    // computes the digest that verify compares.
    dds = new DigestedDataStream(new ByteArrayInputStream(TEXT), AlgorithmID.md5);
    dds.decode(new ByteArrayInputStream(enc));
    assertArrayEquals(expected, dds.getDigest());
    TestCerts.readAll(dds.getInputStream());
    assertTrue(dds.verify());
    dds = new DigestedDataStream(new ByteArrayInputStream(other), AlgorithmID.md5);
    dds.decode(new ByteArrayInputStream(enc));
    TestCerts.readAll(dds.getInputStream());
    assertFalse(dds.verify());
  }
}
