/**
 * RWException subtype that carries nothing beyond an optional detail message string.
 */
class CscNoBonusException extends RWException{
  public CscNoBonusException(){};
  
  public CscNoBonusException(String inString){ super(inString);}
}
