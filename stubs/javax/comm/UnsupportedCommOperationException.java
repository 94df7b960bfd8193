/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * only the members that COMAPI calls and a driver needs.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
