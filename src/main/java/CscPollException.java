/**
 * RWException subtype holding nothing more than an optional message string.
 */
class CscPollException extends RWException {
  public CscPollException(){}
  
  public CscPollException(String inString){super(inString);}
}
