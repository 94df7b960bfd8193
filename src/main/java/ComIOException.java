/**
 * Checked exception COMAPI throws when the port cannot be opened, configured or used.
 */
class ComIOException extends Exception
{
	ComIOException(){}
	ComIOException(String s){ super(s);}		
}
