/**
 * RWException subtype holding only an optional message, with no extra state.
 */
class CscAccessException extends RWException {
  public CscAccessException(){};
  
  public CscAccessException(String inString){ super(inString);}
}
