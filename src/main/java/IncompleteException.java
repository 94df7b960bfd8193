/**
 * Checked exception extending Exception directly, not RWException, with only an optional message.
 */
class IncompleteException extends Exception
{
	IncompleteException(){}
	IncompleteException(String s){ super(s);}		
}
