/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * only the members that COMAPI calls and a driver needs.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names one port that a driver registered; it opens the port through that driver, for one
 * owner at a time.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private static final Map ports = new LinkedHashMap();

	private final String name;
	private final int portType;
	private final CommDriver driver;
	private SerialPort openPort;

	private CommPortIdentifier(String name, int portType, CommDriver driver) {
		this.name = name;
		this.portType = portType;
		this.driver = driver;
	}

	/**
	 * A name that is already registered keeps its identifier, so a driver initialized again
	 * does not list its ports twice.
	 */
	public static void addPortName(String portName, int portType, CommDriver driver) {
		synchronized (ports) {
			if (!ports.containsKey(portName))
				ports.put(portName, new CommPortIdentifier(portName, portType, driver));
		}
	}

	public static Enumeration getPortIdentifiers() {
		synchronized (ports) {
			return Collections.enumeration(new ArrayList(ports.values()));
		}
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return portType;
	}

	/**
	 * The timeout is ignored and a port in use throws at once, where javax.comm blocks up to
	 * timeout milliseconds for its release.
	 */
	public synchronized SerialPort open(String appName, int timeout) throws PortInUseException {
		if (openPort != null)
			throw new PortInUseException(name + " is in use");
		openPort = driver.getCommPort(name, portType);
		openPort.identifier = this;
		return openPort;
	}

	synchronized void release() {
		openPort = null;
	}
}
