/**
 * RWException subtype with just an optional message and no other state.
 */
class CscExpiredException extends RWException {
  public CscExpiredException(){}
  
  public CscExpiredException(String inString){super(inString);}
}
