/**
 * RWException subtype; ReadCsc reports it as a "CSC Recover Exception" error.
 */
class CscRecoverException extends RWException {
  
  public CscRecoverException(){}
  
  public CscRecoverException(String inString){super(inString);}
}
