/**
 * RWException subtype with only an optional message and no extra fields.
 */
class CscCommException extends RWException {
  public CscCommException(){}
  
  public CscCommException(String inString){super(inString);}
}
