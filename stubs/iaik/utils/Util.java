// Stand-in for the maker's (IAIK) class iaik.utils.Util,
// written for this project from its callers; it is not the maker's code.
package iaik.utils;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Static helpers for arrays, vectors, hex strings and Base64.
 */
public class Util {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private Util() {
  }

  /**
   * Base64-encodes the given data as for a MIME body: lines of at most
   * 76 characters separated by CR LF (no line break after the last line).
   *
   * @param data the data to encode
   * @return the ASCII bytes of the encoding
   */
  public static byte[] Base64Encode(byte[] data) {
    return java.util.Base64.getMimeEncoder().encode(data);
  }

  /**
   * Calculates a hash code from the contents of a byte array.
   *
   * @param data the array (may be null)
   * @return the hash code; 0 for null
   */
  public static int calculateHashCode(byte[] data) {
    if (data == null) {
      return 0;
    }
    int h = 1;
    for (int i = 0; i < data.length; i++) {
      h = 31 * h + data[i];
    }
    return h;
  }

  /**
   * Puts the elements of an array into a new Vector.
   *
   * @param array the array (may be null)
   * @return a Vector with the array elements in order
   */
  public static Vector getVector(Object[] array) {
    Vector v = new Vector();
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        v.addElement(array[i]);
      }
    }
    return v;
  }

  /**
   * Creates a new array of the same component type with the given length,
   * holding the elements of the old array (cut off or filled with null/zero).
   *
   * @param array the old array
   * @param newLength the length of the new array
   * @return the new array
   */
  public static Object resizeArray(Object array, int newLength) {
    Object result = Array.newInstance(array.getClass().getComponentType(), newLength);
    System.arraycopy(array, 0, result, 0, Math.min(Array.getLength(array), newLength));
    return result;
  }

  /**
   * Copies the elements of a Vector into a new Object array.
   *
   * @param v the vector
   * @return an Object[] with the elements
   */
  public static Object[] toArray(Vector v) {
    Object[] result = new Object[v.size()];
    v.copyInto(result);
    return result;
  }

  /**
   * Copies the elements of a Vector into a new array of the given runtime
   * component type, so that the result may be cast to e.g. SignerInfo[].
   *
   * @param v the vector
   * @param componentType the component type of the array to create
   * @return the new array
   */
  public static Object[] toArray(Vector v, Class componentType) {
    Object[] result = (Object[])Array.newInstance(componentType, v.size());
    v.copyInto(result);
    return result;
  }

  /**
   * Returns the bytes as a string of hexadecimal digits (two per byte).
   *
   * @param data the bytes (may be null)
   * @return the hex string, or "null"
   */
  public static String toString(byte[] data) {
    if (data == null) {
      return "null";
    }
    return toString(data, 0, data.length);
  }

  /**
   * Returns part of the bytes as a string of hexadecimal digits. The range
   * is cut to the end of the array.
   *
   * @param data the bytes (may be null)
   * @param offset the index of the first byte
   * @param length the number of bytes
   * @return the hex string, or "null"
   */
  public static String toString(byte[] data, int offset, int length) {
    if (data == null) {
      return "null";
    }
    int end = Math.min(data.length, offset + length);
    StringBuffer sb = new StringBuffer();
    for (int i = offset; i < end; i++) {
      sb.append(HEX[(data[i] >> 4) & 0x0f]);
      sb.append(HEX[data[i] & 0x0f]);
    }
    return sb.toString();
  }
}
