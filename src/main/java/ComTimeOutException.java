/**
 * Checked exception COMAPI.readData throws when too few bytes arrive in time.
 */
class ComTimeOutException extends Exception
{
	ComTimeOutException(){}
	ComTimeOutException(String s){ super(s);}		
}
