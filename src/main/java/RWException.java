/**
 * Base class to the return status from a R/W operation.
 *
 */ 
class RWException extends Exception {
  /**
   * Common parent so callers can catch every card reader/writer status in one clause.
   */
  public RWException(){}
  
  public RWException(String inString){super(inString);}
}
