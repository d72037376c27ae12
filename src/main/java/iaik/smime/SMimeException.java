package iaik.smime;

import iaik.cms.CMSException;

/**
 * Handles S/MIME exceptions.
 */
public class SMimeException extends CMSException {

  /**
   * SMime enhanced implementation of CMSException.
   *
   * @param s The error string.
   */
  public SMimeException(String s) {
    // Only a message can be supplied. These constructors attach no cause.
    super(s);
  }


  /**
   * SMIME enhanced implementation of CMSException.
   */
  public SMimeException() {
    super();
  }

}
