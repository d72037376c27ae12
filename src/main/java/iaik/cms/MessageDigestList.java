package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * Administration class for message digest algorithms and results. 
 */
class MessageDigestList extends Vector {
  
    private final SignedDataStream signedDataStream;

  /**
   * Compute all contained message digests for given data.
   * @param data The data for which the message digests are computed.
   */  
  void computeDigests(byte[] data) throws NoSuchAlgorithmException { 
    // Each entry gets a fresh engine, and any digest it held before is overwritten.
    MessageDigestEntry entry = null; 
    for (int i=0; i<elementCount; i++) {
      entry = (MessageDigestEntry)elementData[i];
      MessageDigest digestEngine;
      try {  
          // Any provider failure is reported as NoSuchAlgorithmException naming the algorithm; the
          // cause is not kept.
          digestEngine = signedDataStream.securityProvider_.getMessageDigest(entry.algorithmID); 
      }
      catch (Exception ex) {
          throw new NoSuchAlgorithmException("No MessageDigest implementation for " + 
        		  entry.algorithmID.getAlgorithm().getName());
      } 
      entry.digest = digestEngine.digest(data);
    }
  }
  
  /**
   * Create a digest input stream using all message digest algorithms contained in this digest list.
   * @param inputStream The stream to digest.
   * @param forceDigests Should the digest be created even if there is already a result?
   * @return The digest input stream.
   */
  InputStream digestStream(InputStream inputStream, boolean forceDigests) throws NoSuchAlgorithmException { 
    MessageDigestEntry entry = null;
    for (int i=0; i<elementCount; i++) {
      entry = (MessageDigestEntry)elementData[i];
      // Entries that already have an engine are left alone unless forceDigests is set. Their
      // engines do not see this stream.
      if (forceDigests || (entry.messageDigest == null)) {
    	  try {  
    		  entry.messageDigest = signedDataStream.securityProvider_.
    		  					getMessageDigest(entry.algorithmID);
    	  }
    	  catch (Exception ex) {
    		  throw new NoSuchAlgorithmException("No MessageDigest implementation for " + 
    				  entry.algorithmID.getAlgorithm().getName());
    	  }
    	  
    	  // Each DigestInputStream wraps the previous one, so one read of the returned stream
    	  // updates every new engine. Digests are complete only once the caller has read it to the
    	  // end.
    	  inputStream = new DigestInputStream(inputStream, entry.messageDigest); 
      }      
    }
    return inputStream;
  } 
  
  
  /** 
   * Adds all MessageDigest algorithms in array to this MessageDigestList
   * if they are not already present.
   *
   * @param algorithms The message digest algorithms to add.
   */
  void addAllIfAbsent (AlgorithmID[] algorithms) { 
    for (int i=0; i<algorithms.length; i++) addIfAbsent(algorithms[i]);
  }

  /**
   * Updates the given message digest entry with the given digest data.
   *
   * @param algorithm The message digest algorithm to update.
   * @param digest The digest to set for the given algorithm.
   */
  void update (AlgorithmID algorithm, byte[] digest) throws NoSuchAlgorithmException { 
    // Unlike put, update never adds an entry; it throws when the algorithm is absent.
    find(algorithm).setDigest(digest); 
  } 


  /**
   * Get the algorithm ids of all contained message digests.
   * @return The algorithm ids of the message digests.
   */
  AlgorithmID[] getAlgorithmIDs () {
    AlgorithmID[] algorithmIDs = new AlgorithmID[elementCount];
    for (int i=0; i<elementCount; i++) algorithmIDs[i] = ((MessageDigestEntry)elementData[i]).algorithmID;
    return algorithmIDs;
  }



  /**
   * Get the index of the MessageDigestEntry for the given algorithm.
   * @param algorithm The algorithm to search for.
   * @return The index of the matching MessageDigestEntry, or -1 if there is none.
   */
  private int indexOf (AlgorithmID algorithm) {
    // Matching uses MessageDigestEntry.equals, so IDs with the same implementation name match.
    for (int i=0; i<elementCount; i++)
    	if ( ((MessageDigestEntry)elementData[i]).equals(algorithm) )  return i;
    return -1;
  }
    
  /**
   * Finds the MessageDigestEntry for the given AlgorithmID in this list.
   * @param algorithm The AlgorithmID to search for.
   * @return The MessageDigestEntry for the given AlgorithmID.
   * @exception NoSuchAlgorithmException Entry not found.
   */ 
  private MessageDigestEntry find (AlgorithmID algorithm) throws NoSuchAlgorithmException {
    MessageDigestEntry entry;
    for (int i=0; i<elementCount; i++) {
    	if ( (entry = (MessageDigestEntry)elementData[i]).equals(algorithm) ) return entry;
    }
    throw new NoSuchAlgorithmException("No such MessageDigest: "+algorithm.getName());
  }
    
    
  /**
   * Get the message digests created for the given message digest algorithm.
   * @param algorithm The algorithm id of the requested digest.
   * @return The digest creates for the given algorithm.
   * @exception NoSuchAlgorithmException No such message digest algorithm contained in this message digest list.
   */
  byte[] getDigest (AlgorithmID algorithm) throws NoSuchAlgorithmException {
    return find(algorithm).getDigest();
  }
    
  /**
   * Query, if the given message digest algorithm is contained in this message digest list.
   * @param algorithm The algorithm to search for.
   * @return Is the given algorithm contained in this message digest list?
   */  
  boolean contains (AlgorithmID algorithm) {
    // Any exception from find counts as not contained.
    try { 
    	find(algorithm); return true; 
    } 
    catch (Exception x) { 
    	return false; 
    }
  }
    
  
  /**
   * Put the given message digest.
   * @param algorithm The algorithm of the message digest to put.
   * @param digest digest result for the given algorithm.
   */
  void put (AlgorithmID algorithm, byte[] digest) {
    MessageDigestEntry entry = new MessageDigestEntry(signedDataStream, algorithm, digest);
    // An existing entry is replaced in place, so the order is kept. The replacement has no engine,
    // only the given digest.
    int index = indexOf(algorithm);
        
    if (index == -1)  this.addElement(entry);
    else              this.setElementAt(entry, index);
  }
    
    
  /** 
   * Adds message digest algorithm to this MessageDigestList
   * if it is not already present.
   *
   * @param algorithm The algorithm id to add.
   * @return true if the algorithm was added, false if it was already present.
   */
  boolean addIfAbsent (AlgorithmID algorithm) {
    // Duplicates by implementation name are ignored, so each algorithm appears at most once.
    if (!contains(algorithm)) { 
      this.addElement(new MessageDigestEntry(signedDataStream, algorithm));
      return true; 
    }
    return false;
  }


  /**
   * Creates a new message digest list.
   */
  MessageDigestList (SignedDataStream signedDataStream, AlgorithmID[] algorithms) {
    this.signedDataStream = signedDataStream;
    // algorithms must not be null; duplicate entries in it collapse into one.
    addAllIfAbsent(algorithms);
  }  

  /**
   * Creates a new message digest list.
   */
  MessageDigestList (SignedDataStream signedDataStream) {
    this.signedDataStream = signedDataStream;
  }  
  
}
