package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.security.MessageDigest;

/**
 * Administration class for all information that belongs to one message digest algorithm
 * used in a signed content. 
 */
class MessageDigestEntry {
  
    private final SignedDataStream signedDataStream;  
    
  /**
   * The digest result for the data that is associated with this algorithm.
   */
  byte[] digest;
  
  /**
   * MessageDigest instance to create the digest. 
   */
  MessageDigest messageDigest;
  
  /**
   * The the algorithm to create the digest result.
   */
  AlgorithmID algorithmID;
  
  
  /**
   * Set the given digest result.
   * @param digest The digest result to set.
   */
  void setDigest(byte[] digest) { 
    this.digest = digest; 
  }

  /**
   * Get the digest result for this message digest entry.
   * @return The digest result.
   */
  byte[] getDigest() {
    // The digest is computed once, from the engine fed by the stream, and then cached. Data passed
    // to the engine afterwards does not change the result.
    if (digest == null) {
      if (messageDigest == null) 
    	  throw new InternalErrorException("MessageDigest not initialized yet!");
      try { 
    	  // available() serves only to show that the input stream is set. Any exception it throws,
    	  // including a null stream, is reported as InternalErrorException.
    	  signedDataStream.inputStream_.available(); 
      } 
      catch (Exception x) { 
    	  throw new InternalErrorException("InputStream not set yet!"); 
      }
      digest = messageDigest.digest();
    }
    return digest;
  }

  /**
   * Tests, if the algorithm of this message digest entry is equals to the
   * algorithm of the given Object. Simply the implementation names are compared.
   * @param algorithm A algorithm (AlgorithmID or MessageDigestEntry) to compare to this message digest algorithm.
   * @return Are the algorithms equals?
   */
  public boolean equals (Object algorithm) {
    // Entries are equal by implementation name only. A null or failing algorithm gives false
    // rather than an exception.
    try {
      if (algorithm instanceof MessageDigestEntry) {
        return this.algorithmID.getImplementationName().equals( ((MessageDigestEntry)algorithm).algorithmID.getImplementationName() );
      }
      else
      if (algorithm instanceof AlgorithmID) {
        return this.algorithmID.getImplementationName().equals( ((AlgorithmID)algorithm).getImplementationName() );
      }
    }
    catch (Exception x) { }
    return false;
  }
    
  /**
   * Creates a new MessageDigestEntry.
   * @param algorithm The algorithm associated with this message digest entry.
   * @param digest Digest result for the given algorithm. 
   */
  MessageDigestEntry (SignedDataStream signedDataStream, AlgorithmID algorithm, byte[] digest) {
    this.signedDataStream = signedDataStream;
    
      this.algorithmID = algorithm;
      // digest may be null; getDigest then computes it from the stream.
      this.digest = digest;
  }  

  /**
   * Creates a new MessageDigestEntry.
   * @param algorithm The algorithm associated with this message digest entry.
   */
  MessageDigestEntry (SignedDataStream signedDataStream, AlgorithmID algorithm) {
    this.signedDataStream = signedDataStream;
      this.algorithmID = algorithm;
  }  
  
}
