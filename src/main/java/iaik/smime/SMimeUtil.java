package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMECapabilities;
import iaik.smime.attributes.SMIMECapability;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.utils.LineInputStream;

import java.io.IOException;

/**
 * A class containing useful methods for S/MIME.
 *
 */
public class SMimeUtil {
  private static boolean debug = DebugCMS.getDebugMode();


  /**
   * Reads lines until the line matching the given boundary is reached.
   */
  static void skipToBoundary(LineInputStream in, String boundary) throws IOException {

    String s = "";
    // A MIME delimiter line is "--" plus the boundary. Trailing blanks are trimmed on both sides
    // before comparing. Example: boundary "abc " matches the line "--abc\t". The closing "--abc--"
    // does not match.
    boundary = "--" + trimTrailing(boundary);

    do {
      s = in.readLine();
      // Reaching end of stream first throws. All lines read so far are consumed.
      if (s == null) {
        throw new IOException("Boundary " + boundary + " not found!");
      }
    } while (trimTrailing(s).equals(boundary) == false);
  }


  /**
   * Removes trailing spaces and tabs.
   */
  static String trimTrailing(String s) {

    if (s == null) {
      return null;
    }

    // Only spaces and tabs are removed, and CR is kept. Example: "ab \t" gives "ab". An empty or
    // all-blank string gives "".
    while (true) {
      int i = s.length();
      if (i == 0) {
        break;       // "" has no trailing whitespace
      }
      char c = s.charAt(i - 1);   // last character
      if ((c != ' ') && (c != '\t')) {
        break;       // not a trailing whitespace character
      }
      s = s.substring(0, i - 1);   // remove last character
    }

    return s;
  }


  /**
   * Return the standard SMIME attributes for signed or encrypted data.
   *
   * @param certId the certificate identifier to create encryption preferences for
   * @param msoeCompatible whether to add the MSOE encryption key preference attribute
   * @param contentType the content type for the content type attribute
   * @return the standard SMIME signed and encrypted attributes.
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier
    certId, boolean msoeCompatible, ObjectID contentType)
    throws SMimeException {

    Attribute[] attributes = null;

    // Fixed layout: [0] content type, [1] signing time, [2] capabilities, [3] encryption key
    // preference, [4] MSOE preference. The array length is 3, 4 or 5 depending on certId and
    // msoeCompatible.
    if (certId != null) {
      // key id type 0: issuer and serial number
      if (msoeCompatible &&
          certId.getKeyIdType() == 0) {
        // The cast below relies on key id type 0 meaning issuer and serial number.
        attributes = new Attribute[5];
        try {
          // this is Microsoft Outlook compatible
          attributes[4] =
            new Attribute(new MSOEEncryptionKeyPreference(
            (IssuerAndSerialNumber) certId));
        } catch (Exception e) {
          throw new SMimeException(
            "Cannot add MSOE encryption cert id attribute: " + e.getMessage());
        }
      } else {
        // code for standard compliant attributes
        attributes = new Attribute[4];
      }
      try {
        attributes[3] =
          new Attribute(new SMIMEEncryptionKeyPreference(certId));
      } catch (Exception e) {
        throw new SMimeException(
          "Cannot add SMIMEEncryptionKeyPreference attribute: " +
          e.getMessage());
      }
    } else {
      // no certificate identifier
      attributes = new Attribute[3];
    }
    try {
      attributes[0] = new Attribute(new CMSContentType(contentType));
      attributes[1] = new Attribute(new SigningTime());
      // an attribute with several possible algorithms to encrypt with
      SMIMECapability[] caps = new SMIMECapability[2];
      // Capabilities are listed in order of preference, so Triple-DES comes before RC2.
      caps[0] =
        new SMIMECapability(AlgorithmID.des_EDE3_CBC.getAlgorithm());

      caps[1] = new SMIMECapability(AlgorithmID.rc2_CBC.getAlgorithm());
      // The RC2 capability parameter is the effective key length in bits.
      caps[1].setParameters(new INTEGER(128));

      attributes[2] = new Attribute(new SMIMECapabilities(caps));
    } catch (Exception e) {
      throw new SMimeException("Error adding attribute: " + e.getMessage());
    }
    return attributes;
  }


  /**
   * Return the standard SMIME attributes for signed or encrypted data.
   *
   * @param certId the certificate identifier to create encryption preferences for
   * @param msoeCompatible whether to add the MSOE encryption key preference attribute
   * @return the standard SMIME signed and encrypted attributes.
   */
  public static Attribute[] createStandardAttributes(CertificateIdentifier
    certId, boolean msoeCompatible)
    throws SMimeException {

    // The content type defaults to cms_data.
    return createStandardAttributes(certId, msoeCompatible, ObjectID.cms_data);
  }

}
