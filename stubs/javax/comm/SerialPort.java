/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * only the members that COMAPI calls and a driver needs.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port opened through CommPortIdentifier.open; a driver gives its streams.
 */
public abstract class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	CommPortIdentifier identifier;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		// Only the baud rate is checked, where javax.comm refuses any setting the port can't take.
		if (baudrate <= 0)
			throw new UnsupportedCommOperationException("Unsupported baud rate " + baudrate);
	}

	/**
	 * Frees the port, so that it can be opened again.
	 */
	public void close() {
		if (identifier != null)
			identifier.release();
		identifier = null;
	}
}
