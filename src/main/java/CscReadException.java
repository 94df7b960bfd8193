/**
 * RWException subtype; read_csc reports it as a "Read Exception" error.
 */
class CscReadException extends RWException {
  public CscReadException(){}
  
  public CscReadException(String inString){ super(inString);}
}
