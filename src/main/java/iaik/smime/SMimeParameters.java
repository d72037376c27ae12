package iaik.smime;

import iaik.DebugCMS;

/**
 * This class defines some parameters which control the behavior of how S/MIME
 * messages are signed.
 */
public class SMimeParameters {
  /**
   * These fields are static and package-visible, so a change affects every later message in the
   * JVM.
   */
  static Canonicalizer canonicalizer;
  static String pkcs10Type;
  static String signatureContentType;
  static String mimeContentType;
  static boolean newContentTypes;
  private static boolean debug = DebugCMS.getDebugMode();

  static {
    // The defaults match useNewContentTypes(true).
    newContentTypes = true;
    mimeContentType = "pkcs7-mime";
    signatureContentType = "application/pkcs7-signature";
    pkcs10Type = "pkcs10";
    canonicalizer = new DefaultCanonicalizer();
  }


  /**
   * Select whether new or old S/MIME content type definitions should
   * be used.
   *
   * @param use true for the new definitions, false for the old ones (default new ones)
   */
  public static void useNewContentTypes(boolean use) {
    // All three type strings are switched together so they always belong to the same set of
    // definitions.
    newContentTypes = use;

    if (use) {
      // RFC
      mimeContentType = "pkcs7-mime";
      signatureContentType = "application/pkcs7-signature";
      pkcs10Type = "pkcs10";
    } else { // non RFC
      mimeContentType = "x-pkcs7-mime";
      signatureContentType = "application/x-pkcs7-signature";
      pkcs10Type = "x-pkcs10";
    }
  }


  /**
   * set the canonicalizer algorithm.
   *
   * @param canon The new canonicalizer.
   */
  public static void setCanonicalizer(Canonicalizer canon) {
    // No null check is done.
    canonicalizer = canon;
  }


  /**
   * Returns boolean value of used S/MIME content type definitions
   * (new or old).
   *
   * @return true if the new type definitions are used, else false.
   */
  public static boolean getNewContentTypes() {
    return newContentTypes;
  }


  /**
   * Package-private constructor. The class is used only through its static members.
   */
  SMimeParameters() {}
}
