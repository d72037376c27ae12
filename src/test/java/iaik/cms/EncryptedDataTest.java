/*
 * Checks that CMS EncryptedData round-trips a fixed text under a password-based cipher, with the
 * streaming and in-memory classes writing and reading each other's encodings. encryptStream builds
 * the streamed encoding and can add unprotected attributes. decryptStream and decrypt parse an
 * encoding, give the password to setupCipher, and then return the content. The tests run every
 * writer against every reader, try a password that is almost right, and check that an unprotected
 * attribute survives in both parsers.
 */
package iaik.cms;

import iaik.TestCerts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.SigningTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * CMS EncryptedData: password-based encryption, streamed and in memory.
 */
public class EncryptedDataTest {

  static final byte[] TEXT = "EncryptedData: whoever knows the password reads this.".getBytes();
  static final char[] PASSWORD = "top secret".toCharArray();
  static final AlgorithmID PBE = AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC;

  static byte[] encryptStream(AlgorithmID alg, Attribute[] attrs) throws Exception {
    // The content is taken from a stream, so it is read and encrypted only when writeTo runs.
    EncryptedDataStream ed = new EncryptedDataStream(new ByteArrayInputStream(TEXT), alg, PASSWORD);
    if (attrs != null) {
      ed.setUnprotectedAttributes(attrs);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With a block size of 16 the content is written in pieces, so both parsers must handle
    // content split over several blocks.
    ed.writeTo(out, 16);
    return out.toByteArray();
  }

  static byte[] decryptStream(byte[] enc, char[] password) throws Exception {
    EncryptedDataStream ed = new EncryptedDataStream(new ByteArrayInputStream(enc));
    // The password goes to setupCipher before the content stream is read, and readAll then drains
    // the decrypted bytes.
    ed.setupCipher(password);
    return TestCerts.readAll(ed.getInputStream());
  }

  static byte[] decrypt(byte[] enc, char[] password) throws Exception {
    EncryptedData ed = new EncryptedData(new ByteArrayInputStream(enc));
    ed.setupCipher(password);
    return ed.getContent();
  }

  /** Streamed and in memory, each encoding parsed both ways. */
  @Test
  public void testEncryptedData() throws Exception {
    byte[] streamed = encryptStream(PBE, null);
    byte[] inMemory = new EncryptedData(TEXT, PBE, PASSWORD).getEncoded();
    // Each of the two encodings is read by each of the two parsers, giving four cross checks.
    assertArrayEquals(TEXT, decryptStream(streamed, PASSWORD));
    assertArrayEquals(TEXT, decrypt(streamed, PASSWORD));
    assertArrayEquals(TEXT, decryptStream(inMemory, PASSWORD));
    assertArrayEquals(TEXT, decrypt(inMemory, PASSWORD));
  }

  /** A wrong password does not give the content. */
  @Test
  public void testWrongPasswordFails() throws Exception {
    // Differs from PASSWORD only in the case of the last character.
    char[] wrong = "top secreT".toCharArray();
    byte[] enc = encryptStream(PBE, null);
    // Pass 0 uses the streaming parser and pass 1 the in-memory one.
    for (int s = 0; s < 2; s++) {
      try {
        // A checked exception, or content that differs from TEXT, both count as failure; a runtime
        // exception is rethrown so it fails the test instead of passing as expected.
        assertFalse(Arrays.equals(TEXT, s == 0 ? decryptStream(enc, wrong) : decrypt(enc, wrong)));
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Exception ex) {
        // expected
      }
    }
  }

  /** Unprotected attributes survive encoding and parsing (version 2). */
  @Test
  public void testUnprotectedAttributes() throws Exception {
    // A fixed instant with no millisecond part, so it still compares equal after being encoded to
    // whole seconds.
    Date date = new Date(1700000000000L);
    byte[] enc = encryptStream(PBE, new Attribute[] { new Attribute(new SigningTime(date)) });
    EncryptedDataStream eds = new EncryptedDataStream(new ByteArrayInputStream(enc));
    assertEquals(2, eds.getVersion());
    eds.setupCipher(PASSWORD);
    assertArrayEquals(TEXT, TestCerts.readAll(eds.getInputStream()));
    // The streaming parser is asked for its attributes only after its content has been read
    // through; the second entry comes from a fresh in-memory parse.
    Attribute[][] parsed = { eds.getUnprotectedAttributes(),
        new EncryptedData(new ByteArrayInputStream(enc)).getUnprotectedAttributes() };
    for (int i = 0; i < parsed.length; i++) {
      assertEquals(1, parsed[i].length);
      assertEquals(date, ((SigningTime)parsed[i][0].getAttributeValue()).get());
    }
  }
}
