package iaik.smime.ess;

/**
 * The exception that is thrown in the process of mailing lists expansion,
 * where the amount of gathered information exceeds the maximum defined for the
 * MLExpansionHistory or if a user tries to enlarge an already too large
 * MLExpansionHistory.
 * <p>The optionally contained {@link MLData} array can be used to further process
 * the mail.
 *
 *
 */
public class MLExpansionHistoryOverflowException extends RuntimeException {
  /**
   * the overflow array of MLData objects that caused this
   * MLExpansionHistoryOverflowException to be thrown
   */
  private MLData[] mlDataList;
  
  
  /**
   * Returns the array of MLData objects that caused this
   * MLExpansionHistoryOverflowException to be thrown.
   *
   * @return The array of MLData objects that caused this
   *         MLExpansionHistoryOverflowException to be thrown.
   */
  public MLData[] getMLDataList() {
    // Returns the array given to the constructor, which may hold more than UB_ML_EXPANSION_HISTORY
    // entries.
    return this.mlDataList;
  }
  
  /**
   * Creates a new MLExpansionHistoryOverflowException
   * with the given MLData objects as a paramter.
   *
   * @param mlDataList the MLData[] that caused this exception to be thrown
   */
  public MLExpansionHistoryOverflowException(MLData[] mlDataList) {
    // No detail message is passed, so getMessage returns null.
    this.mlDataList = mlDataList;
  }
  
  /**
   * Creates a new MLExpansionHistoryOverflowException
   * with the given detail message and its corresponding MLData[].
   *
   * @param   detailMessage	the detail message
   * @param   mlDataList the MLData[] that caused this exception to be thrown
   */
  public MLExpansionHistoryOverflowException(String detailMessage, 
                                             MLData[] mlDataList) {
    super(detailMessage);
    // The array is stored as given, not copied.
    this.mlDataList = mlDataList;
  }
}
