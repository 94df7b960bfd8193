import java.applet.Applet;

/**
 * The GenericApplet is the abstract layer to standardize the interfaces of applet.  
 */
public class GenericApplet extends Applet {

  // ----- The following strings are return status codes.
  protected static final String
    ST_OK = "OK",                // Purchase successful.
    ST_NOCARD = "NOCARD",        // No card to be checked/deducted.
                                 //   This status should never occur in a LOSS
                                 //   system since the appropriate message
                                 //   should be shown to the user after his
                                 //   tap resulting a 'no monitor' error.
    ST_NOFUND = "NOFUND",        // The card has no sufficient fund.
    ST_NOBONUS = "NOBONUS",      // Bonus points on the card less than what the product required.
    ST_INVALID = "INVALID",      // Invalid card (for octopus only).
    ST_REPEATED = "REPEATED",    // Attempt to deduct twice from the card
                                 //   with CheckDeduct which rejects a
                                 //   repeated attempt.
    ST_ERROR = "ERROR",          // Any other errors, please call Octopus card
                                 //   hotline.
    ST_BLKLISTED = "BLKLISTED",  // To indicate that the Octopus card is blacklisted
    ST_EXPIRED = "EXPIRED";
    
  // ----- GenericApplet I/F implementation -----------------------------

  /**
   * Return the currency value with one decimal place. For instance,
   * value of 123 will output "12.3".
   *
   * @param v Currency value to be part for decimal display
   * @return Return String of one decimal place
   */
  protected String toDecimalString(long v){
    // Sign is split off first so both parts are non-negative; -123 gives "12" and "3", then
    // "-12.3".
    long wholePart;
    long decimalPart;

    // Calculate the whole and decimal parts
    if (v >= 0L) {
      wholePart = v/10;
      decimalPart = v%10;
    } else {
      // Negating Long.MIN_VALUE overflows and stays negative, giving a malformed string.
      wholePart = -v/10;
      decimalPart = -v%10;
    }
    String decimalString = wholePart + "."+decimalPart;
    if(v<0)
	decimalString = "-"+decimalString;

    return(decimalString);
  }
}
