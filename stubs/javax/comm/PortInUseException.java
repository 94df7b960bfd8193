/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * only the members that COMAPI calls and a driver needs.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
