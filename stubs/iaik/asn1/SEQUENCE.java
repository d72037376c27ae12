// Stand-in for the maker's (IAIK) class iaik.asn1.SEQUENCE, written for this project from its callers.
package iaik.asn1;

/**
 * ASN.1 SEQUENCE.
 */
public class SEQUENCE extends ConstructedType {

  /**
   * Creates an empty SEQUENCE encoded with definite length.
   */
  public SEQUENCE() {
    asnType = ASN.SEQUENCE;
  }

  /**
   * Creates an empty SEQUENCE.
   *
   * @param indefiniteLength true to encode it with indefinite length
   */
  public SEQUENCE(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }
}
