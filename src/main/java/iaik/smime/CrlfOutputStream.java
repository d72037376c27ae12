package iaik.smime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts the line endings written to this stream to CRLF.
 */
class CrlfOutputStream extends FilterOutputStream {
  /**
   * Last byte passed on. After a CR has been expanded it is set to '\n', so an LF that follows is
   * not given another CR.
   */
  private int cLast;
  // true if a LF has already been written after a CR and a following LF has to be dropped
  private boolean skipLf = false;
  
  public void write(byte buf[], int start, int len) throws IOException {
    if (len == 0) return;
    int off_start = 0; // current offset for writing buffer to underlying stream
    // skipLf only affects a write whose first byte is LF.
    if (buf[start] != '\n') skipLf = false;
    
    for (int i = 0; i < len; i++) {
      if (buf[start + i] == '\n') {
        // An LF right after a CR that ended the previous write is dropped, because CRLF was
        // already written.
        if (i == 0 && cLast == '\n' && skipLf) {
          ++off_start;
          skipLf = false;
        }
        else {
          skipLf = false;
          if (i > 0) cLast = buf[start + i - 1];
          if (cLast != '\r') {
            out.write(buf, start + off_start, i - off_start);
            out.write('\r');
            off_start = i;
          }
        }
      }
      
      else if (buf[start + i] == '\r') {
        skipLf = false;
        out.write(buf, start + off_start, i - off_start);
        out.write('\r');
        cLast = '\n';
        int j = i + 1;
        if (j < len) {
          if (buf[start + j] != '\n') {
            out.write('\n');
          }
        }
        else {
          // write a \n in case lf is the next char
          out.write('\n');
          // A CR at the end of the buffer gets its LF now. skipLf drops an LF if the next write
          // starts with one.
          skipLf = true;
        }
        off_start = j;
      }
    }
    
    out.write(buf, start + off_start, len - off_start);
    // While skipLf is set, cLast stays '\n'.
    if (!skipLf) cLast = buf[start + len - 1];
  }
  
  public void write(int b) throws IOException {
    switch (b) {
      case '\n':
        if (skipLf) {
          skipLf = false;
          return;
        }
        if (cLast != '\r') {
          out.write('\r');
          out.write(b);
          cLast = b;
          return;
        }
        break;
      default:
        skipLf = false;
        out.write(b);
        // A single CR is written as CRLF, and a directly following LF is then skipped.
        if (b == '\r') {
          out.write('\n');
          skipLf = true;
          cLast = '\n';
          return;
        }
        cLast = b;
        break;
    }
  }
  
  CrlfOutputStream(OutputStream out) {
    super(out);
    
  }
  
}
