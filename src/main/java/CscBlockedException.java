/**
 * RWException subtype; ReadCsc reports it as a "CSC Blocked Exception" error.
 */
class CscBlockedException extends RWException {
  public CscBlockedException(){};
  
  public CscBlockedException(String inString){ super(inString);}
}
