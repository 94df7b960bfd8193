/**
 * RWException subtype with only an optional message; it adds no other state.
 */
class CscRWException extends RWException {
  public CscRWException(){}
  
  public CscRWException(String inString){super(inString);}
}
