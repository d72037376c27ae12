package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Brings the content part of a received multipart/signed message into the
 * canonical form over which the signature has been calculated.
 *
 * @see SMimeParameters#setCanonicalizer(Canonicalizer)
 */
public interface Canonicalizer {

  /**
   * Returns a stream delivering the canonical form of the body part that
   * follows in the given stream, up to the next boundary.
   *
   * @param in the multipart stream, positioned behind the first boundary line
   * @param boundary the boundary of the multipart/signed message
   * @return a stream delivering the canonicalized body part
   * @exception IOException if an I/O error occurs
   */
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary)
    throws IOException;

}
