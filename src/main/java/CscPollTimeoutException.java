/**
 * RWException subtype; ReadCsc reports it as "No Card is detected".
 */
class CscPollTimeoutException extends RWException {
  public CscPollTimeoutException(){};

  public CscPollTimeoutException(String inString){ super(inString);}
}
