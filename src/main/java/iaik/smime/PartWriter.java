package iaik.smime;

import java.io.OutputStream;

import javax.mail.Part;

/**
 * This class is used internally to access the javax.mail.Part.writeTo(...) method within a different thread.
 */

class PartWriter extends Thread {
  
  Part part;
  OutputStream out;
  Exception error;
  private final static boolean DEBUG = false;
  
  /**
   * Runs on its own thread. Any failure is kept for getException, and out is closed in every case
   * so a reader on the other end sees end of stream.
   */
  public void run() {
    try {
      part.writeTo(out);
    }
    catch (Exception ex) {
      this.error = ex;
    }
    finally {
      try {
        out.flush();
        out.close();
      }
      catch (Exception ex) {
      }
    }
  }
  
  public Exception getException() {
    return error;
  }
  
  public PartWriter(Part part, OutputStream out) {
    super("MessagePipe");
    this.part = part;
    this.out = out;
  }
  
}
