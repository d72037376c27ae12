// Stand-in for the maker's (IAIK) class iaik.security.dh.ESDHParameterSpec,
// written for this project from its callers; it is not the maker's code.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * X9.42 Diffie-Hellman domain parameters (RFC 2631): prime p, generator g
 * and the prime order q of the subgroup g generates.
 */
public class ESDHParameterSpec extends DHParameterSpec {

  private BigInteger q;

  /**
   * Creates X9.42 domain parameters.
   *
   * @param p the prime modulus
   * @param g the generator
   * @param q the prime order of g
   */
  public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
    super(p, g);
    this.q = q;
  }

  /**
   * Returns the prime order q of the generator.
   *
   * @return q
   */
  public BigInteger getQ() {
    return q;
  }

  /**
   * Compares p, g and q.
   *
   * @param obj the object to compare with
   * @return true if obj is an ESDHParameterSpec with the same p, g and q
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ESDHParameterSpec)) {
      return false;
    }
    ESDHParameterSpec other = (ESDHParameterSpec)obj;
    return getP().equals(other.getP()) && getG().equals(other.getG())
        && (q == null ? other.q == null : q.equals(other.q));
  }

  /**
   * Returns a hash code computed from p, g and q.
   *
   * @return the hash code
   */
  public int hashCode() {
    return getP().hashCode() ^ getG().hashCode() ^ (q == null ? 0 : q.hashCode());
  }
}
