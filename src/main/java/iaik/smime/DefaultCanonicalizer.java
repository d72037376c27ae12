package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.InputStream;

/**
 * The default canonicalizer: reads the content part line by line up to the
 * boundary and ends the lines with CRLF (lines of binary encoded parts keep
 * their line ends).
 */
public class DefaultCanonicalizer implements Canonicalizer {

  /**
   * Returns a stream delivering the canonical form of the body part that
   * follows in the given stream, up to the next boundary.
   *
   * @param in the multipart stream, positioned behind the first boundary line
   * @param boundary the boundary of the multipart/signed message
   * @return a stream delivering the canonicalized body part
   */
  public InputStream canonicalizeInputStream(LineInputStream in, String boundary) {
    // Each call wraps the stream in a new BoundaryInputStream that stops at the given boundary.
    // This class keeps no state, so one instance can serve several messages.
    return new BoundaryInputStream(in, boundary);
  }


  /**
   * Creates a new DefaultCanonicalizer.
   */
  public DefaultCanonicalizer() {
  }

}
