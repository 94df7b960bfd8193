/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * only the members that COMAPI calls and a driver needs.
 */
package javax.comm;

/**
 * A driver registers its ports with CommPortIdentifier.addPortName in initialize(), and opens
 * them when an identifier asks for them.
 */
public interface CommDriver {
	void initialize();

	SerialPort getCommPort(String portName, int portType);
}
