package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Copies lines from a LineInputStream until the closing boundary line, putting a delimiter back
 * between lines. forceCrlf makes that delimiter CRLF. Inside a binary part the line's own
 * delimiter is kept.
 */
class BoundaryInputStream extends FilterInputStream {
  
  private int offset;
  private int available;
  
  private byte buffer[];
  private byte[] delimiter;
  private boolean binary;
  private boolean forceCrlf;
  private boolean first = true;
  
  private String boundary;
  private String closingBoundary;
  
  private static final byte crlf[] = new byte[] {'\r', '\n'};
  
  private boolean eof;
  
  /**
   *  Read a maximum of len bytes. The number of bytes actually read, possibly zero, is returned.
   */
  public int read(byte b[], int off, int len) throws IOException {
    
    if (available <= 0) { // no data in buffer, read next LINE
      
      if (eof) {
        return -1;
      }
      
      // The cast relies on the constructor, which only accepts a LineInputStream.
      String s = ((LineInputStream) in).readLine();
      
      // Only a line exactly equal to "--" plus the constructor's boundary ends the stream. Other
      // boundary lines pass through as data.
      if (s == null || s.equals(closingBoundary)) {
        // reached end of nested part or end of MultiPart stream
        eof = true;
        binary = false;
        forceCrlf = true;
        return -1;
      }
      if (boundary != null && !binary && s.startsWith(boundary))
          forceCrlf = true;
      String lower = s.toLowerCase();
      if (lower.indexOf("boundary=") != -1) {
        boundary = extractBoundary(s);
      }
      else if (lower.indexOf("content-transfer-encoding") != -1) {
        if (lower.indexOf("binary") != -1)
            binary = true;
        else {
          binary = false;
          forceCrlf = true;
        }
      }
      
      // Each line's delimiter is written before the next line, not after its own line. So the line
      // just before the closing boundary gets no delimiter.
      if (!first)
          appendToBuffer(delimiter);
      
      first = false;
      
      appendToBuffer(((LineInputStream) in).getBuffer());
      
      // The delimiter chosen here is used for the next line read.
      if (forceCrlf)
          delimiter = crlf;
      else
          delimiter = ((LineInputStream) in).getLineDelimiter();
      
      // In a binary part, the blank line after the headers turns off forceCrlf. Body lines then
      // keep their original delimiter.
      if (binary && s.length() == 0) {
        binary = false;
        forceCrlf = false;
      }
    }
    
    // This may return fewer than len bytes, and returns 0 when len is 0.
    int res = available > len ? len : available;
    System.arraycopy(buffer, offset, b, off, res);
    available -= res;
    offset += res;
    return res;
    
  }
  
  /** extract a String like --12345 from a String like multipart/mixed; boundary="12345" */
  private String extractBoundary(String s) {
    
    int start = s.toLowerCase().indexOf("boundary=");
    // 9 is the length of "boundary=". For example, boundary="ab" gives "--ab". Everything after
    // "boundary=" up to the end of the line is taken.
    s = s.substring(start + 9).trim();
    
    if (s.startsWith("\"") && s.endsWith("\""))
        s = "--" + s.substring(1, s.length() - 1);
    else
        s = "--" + s;
    
    return s;
  }
  
  /** Appends the given bytes behind the unread data of the buffer, growing the buffer if needed. */
  private void appendToBuffer(byte newdata[]) {
    // Once all data has been read, the next append starts at index 0 again.
    if (available == 0) offset = 0;
    
    int newlen = newdata.length;
    
    // For a 1024-byte buffer and 100 new bytes, the new size is (1024+100)*2 = 2248. Unread data
    // keeps its offset.
    if (offset + available + newlen > buffer.length) {
      // allocate new Buffer
      byte newbuffer[] = new byte[(buffer.length + newlen) * 2];
      System.arraycopy(buffer, offset, newbuffer, offset, available);
      buffer = newbuffer;
    }
    System.arraycopy(newdata, 0, buffer, offset + available, newlen);
    available += newlen;
  }
  
  public BoundaryInputStream(LineInputStream in, String boundary) {
    super(in);
    
    this.forceCrlf = true;
    this.binary = false;
    buffer = new byte[1024];
    delimiter = crlf;
    
    this.closingBoundary = "--" + boundary;
    
  }
}
