/**
 * RWException subtype that carries only an optional detail message, nothing else.
 */
class CscWriteException extends RWException {
  public CscWriteException(){}
  
  public CscWriteException(String inString){ super(inString);}
}
