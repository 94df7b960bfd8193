/**
 * RWException subtype; ReadCsc reports it as a "CSC Block Exception" error.
 */
class CscBlockException extends RWException {
  public CscBlockException(){};
  
  public CscBlockException(String inString){ super(inString);}
}
