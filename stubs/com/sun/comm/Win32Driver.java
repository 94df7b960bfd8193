/*
 * Stand-in for the serial port driver that COMAPI loads by name. There is no serial port here:
 * the one port it registers, COM1, has the card reader stand-in (CardReaderPort) on its far end.
 */
package com.sun.comm;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class Win32Driver implements CommDriver {
	public void initialize() {
		CommPortIdentifier.addPortName("COM1", CommPortIdentifier.PORT_SERIAL, this);
	}

	public SerialPort getCommPort(String portName, int portType) {
		return new CardReaderPort();
	}
}
