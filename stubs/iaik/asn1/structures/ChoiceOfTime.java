// Stand-in for the maker's (IAIK) class of the same name, written for this project from its callers.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time encoded as UTCTime or GeneralizedTime (in UTC, to the second).
 * <pre>
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }
 * </pre>
 */
public class ChoiceOfTime {

  /**
   * The time, whole seconds.
   */
  private Date date;

  /**
   * ASN.UTCTime or ASN.GeneralizedTime.
   */
  private ASN encodingType = ASN.UTCTime;

  /**
   * Creates a time encoded as UTCTime (see setEncodingType).
   * @param date the time; milliseconds are dropped
   */
  public ChoiceOfTime(Date date) {
    this.date = new Date(date.getTime() - ((date.getTime() % 1000) + 1000) % 1000);
  }

  /**
   * Creates a time.
   * @param date the time; milliseconds are dropped
   * @param byYear if true, the encoding is chosen by the year as RFC 5280/5652 require:
   *        UTCTime for 1950 to 2049, GeneralizedTime otherwise; if false UTCTime
   */
  public ChoiceOfTime(Date date, boolean byYear) {
    this(date);
    if (byYear) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      cal.setTime(this.date);
      int year = cal.get(Calendar.YEAR);
      if (year < 1950 || year > 2049) {
        encodingType = ASN.GeneralizedTime;
      }
    }
  }

  /**
   * Creates a time from a UTCTime or GeneralizedTime.
   * @param obj the time object
   * @exception CodingException if obj is no (valid) time
   */
  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    boolean generalized;
    if (obj.isA(ASN.UTCTime)) {
      generalized = false;
    } else if (obj.isA(ASN.GeneralizedTime)) {
      generalized = true;
    } else {
      throw new CodingException("Time must be UTCTime or GeneralizedTime, not " + obj.getAsnType());
    }
    encodingType = generalized ? ASN.GeneralizedTime : ASN.UTCTime;
    date = parse((String)obj.getValue(), generalized);
  }

  /**
   * Parses YYMMDDhhmm[ss] (UTCTime) or YYYYMMDDhh[mm[ss[.f]]] (GeneralizedTime),
   * followed by Z, +hhmm, -hhmm or nothing (taken as UTC).
   */
  private static Date parse(String s, boolean generalized) throws CodingException {
    try {
      int pos = 0;
      int year;
      if (generalized) {
        year = Integer.parseInt(s.substring(0, 4));
        pos = 4;
      } else {
        year = Integer.parseInt(s.substring(0, 2));
        year += (year >= 50) ? 1900 : 2000;
        pos = 2;
      }
      int month = Integer.parseInt(s.substring(pos, pos + 2));
      int day = Integer.parseInt(s.substring(pos + 2, pos + 4));
      int hour = Integer.parseInt(s.substring(pos + 4, pos + 6));
      pos += 6;
      int minute = 0;
      int second = 0;
      int millis = 0;
      if (pos + 2 <= s.length() && Character.isDigit(s.charAt(pos))) {
        minute = Integer.parseInt(s.substring(pos, pos + 2));
        pos += 2;
        if (pos + 2 <= s.length() && Character.isDigit(s.charAt(pos))) {
          second = Integer.parseInt(s.substring(pos, pos + 2));
          pos += 2;
        }
      }
      if (pos < s.length() && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
        int end = pos + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
          end++;
        }
        String fraction = (s.substring(pos + 1, end) + "000").substring(0, 3);
        millis = Integer.parseInt(fraction);
        pos = end;
      }
      int offsetMinutes = 0;
      if (pos < s.length()) {
        char c = s.charAt(pos);
        if (c == '+' || c == '-') {
          int oh = Integer.parseInt(s.substring(pos + 1, pos + 3));
          int om = Integer.parseInt(s.substring(pos + 3, pos + 5));
          offsetMinutes = (c == '+' ? 1 : -1) * (oh * 60 + om);
        } else if (c != 'Z') {
          throw new CodingException("Invalid time zone in " + s);
        }
      }
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      cal.clear();
      cal.set(year, month - 1, day, hour, minute, second);
      cal.set(Calendar.MILLISECOND, millis);
      cal.add(Calendar.MINUTE, -offsetMinutes);
      return cal.getTime();
    } catch (RuntimeException ex) {
      throw new CodingException("Invalid time " + s + ": " + ex);
    }
  }

  /**
   * Returns the time.
   * @return the time
   */
  public Date getDate() {
    return date;
  }

  /**
   * Sets the encoding used by toASN1Object.
   * @param type ASN.UTCTime or ASN.GeneralizedTime
   */
  public void setEncodingType(ASN type) {
    if (!ASN.UTCTime.equals(type) && !ASN.GeneralizedTime.equals(type)) {
      throw new IllegalArgumentException("Time encoding must be UTCTime or GeneralizedTime!");
    }
    encodingType = type;
  }

  /**
   * Returns the time as UTCTime or GeneralizedTime.
   * @return the time object
   */
  public ASN1Object toASN1Object() {
    boolean generalized = ASN.GeneralizedTime.equals(encodingType);
    SimpleDateFormat format =
        new SimpleDateFormat(generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String text = format.format(date);
    if (generalized) {
      return new GeneralizedTime(text);
    }
    return new UTCTime(text);
  }

  /**
   * Returns the time as text.
   * @return the time
   */
  public String toString() {
    return date.toString();
  }
}
