/**
 * RWException subtype; both ReadCsc read paths report it as a "CSC Parm Exception".
 */
class CscParmException extends RWException {
  public CscParmException(){}
  
  public CscParmException(String inString){super(inString);}
}
