/**
 * RWException subtype that stores nothing except an optional detail message.
 */
class CscNoFundException extends RWException {
  public CscNoFundException(){};
  
  public CscNoFundException(String inString){ super(inString);}
}
