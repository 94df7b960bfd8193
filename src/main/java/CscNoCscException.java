/**
 * RWException subtype; read_csc turns it into the "No CSC" error.
 */
class CscNoCscException extends RWException {
  public CscNoCscException(){};
  
  public CscNoCscException(String inString){ super(inString);}

}
