// Stand-in helper for the maker's (IAIK) string classes of iaik.asn1, written for this project from its callers.
package iaik.asn1;

import java.io.UnsupportedEncodingException;

/**
 * A universal character string or time type; getValue() is the String. Also used for string types
 * that have no own class.
 */
class ASNString extends ASN1Object {

  private String value;

  ASNString(ASN type, String value) {
    asnType = type;
    this.value = value;
  }

  /**
   * Returns the string.
   *
   * @return a String
   */
  public Object getValue() {
    return value;
  }

  /**
   * Sets the string.
   *
   * @param value a String
   */
  public void setValue(Object value) {
    this.value = (String)value;
  }

  /** Returns the charset used for the content octets of a string type. */
  static String charset(int tag) {
    switch (tag) {
      case 12:
        return "UTF-8";
      case 30:
        return "UTF-16BE";
      case 28:
        return "UTF-32BE";
      default:
        return "ISO-8859-1";
    }
  }

  byte[] encodeContent() {
    try {
      return value.getBytes(charset(asnType.getTag()));
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex.toString());
    }
  }
}
