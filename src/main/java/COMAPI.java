/*
 * Opens the serial port named COM1 through the javax.comm API and exchanges raw bytes with the
 * device on it. The constructor calls openPort, which loads the Win32 driver, walks the enumerated
 * port identifiers and, for COM1, opens it with a 2000 ms timeout, takes both streams and sets 8
 * data bits, 1 stop bit and no parity at the requested baud rate. writeData, readData and
 * clearInputBuffer then use those streams until destroy closes the port, and I/O and timeout
 * failures surface as ComIOException or ComTimeOutException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class COMAPI {
	/**
	 * Static, so the enumeration and the last identifier visited are shared by every COMAPI
	 * instance, and each openPort call overwrites them.
	 */
	private static Enumeration portList;
	private static CommPortIdentifier portId;
	private SerialPort serialPort;
	private OutputStream outputStream;
	private InputStream inputStream;
	private void openPort(int baud_rate) throws ComIOException {
	    String driverName = 
	    "com.sun.comm.Win32Driver";
	    CommDriver driver_in_use;
	    // A failure to load or initialize the driver is only printed; port enumeration below still
	    // runs.
	    try {
    	    Class d = Class.forName(driverName);
            driver_in_use = (CommDriver)d.newInstance();
	        driver_in_use.initialize();
    	} catch ( Exception e) {
    	    System.out.println("problem occurred in loading driver.");
            e.printStackTrace();
    	}
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                // Only COM1 is opened; if no serial port has that name, openPort returns normally
                // and serialPort and both streams stay null.
                if (portId.getName().equals("COM1")) {
                    try {
                        serialPort = 
                        (SerialPort)portId.open("COMAPI",2000);
                    } catch (PortInUseException e) {
                        throw new ComIOException();
                    }
                    try
            		{
            			outputStream = serialPort.getOutputStream();
            			inputStream = serialPort.getInputStream();
            		}
            		catch(IOException e)
            		{
            			// The port is closed before throwing so that a failed setup does not keep
            			// it held.
            			serialPort.close();
            			throw new ComIOException();
            		}
                    try {
                        serialPort.setSerialPortParams(baud_rate,  
                            SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                    } catch (UnsupportedCommOperationException e) {
                        serialPort.close();
                        throw new ComIOException();
                    }
                }
            }
        }
	}
	
	public void writeData(short[] data) throws ComIOException
	{ 	
        System.out.print("Sending data : ");
		// Each byte goes out in its own write; if one fails, bytes already written stay sent and
		// the rest are skipped.
		for (int i=0; i<data.length; i++) {
			try {
				writeData(data[i]);
				System.out.print(data[i] + " ");
			} catch (ComIOException e) {
				throw e;
			}
		}
        System.out.println("");
	}
	  
	  public void writeData(short data) throws ComIOException
	  {
		// Keeps only the low 8 bits, so 300 is sent as 44 and -1 as 0xFF.
		byte byte_data = (byte)data;
		try
		{
			outputStream.write(byte_data);
		}
		catch(IOException e)
		{
			throw new ComIOException();
		}
	  }
	  
	  public short[] readData(int count, int duration) throws ComTimeOutException, ComIOException
	  {
		int i = 0, j;
		short[] readed_short = new short[count];
		long start_time = System.currentTimeMillis();
		long cur_time = start_time;
		System.out.print("Reading Data - ");
		try
		{
			// Polls available() until count bytes arrive or duration milliseconds pass; with count
			// 4 and duration 100, only 3 bytes in 100 ms means ComTimeOutException and those 3
			// bytes are dropped, while count 0 returns an empty array at once.
			while(cur_time - start_time < duration && i < count)
			{
				if(inputStream.available() > 0)
				{
					j = inputStream.read();
					// read() runs only when available() is positive, so j is the unsigned byte
					// value 0 to 255.
					readed_short[i] = (short) j;
                    System.out.print(j + " ");
					i++;
				}
				cur_time = System.currentTimeMillis();
			}
		}
		catch(IOException e)
		{
			throw new ComIOException();
		}
        System.out.println("");
		if(i < count)
			throw new ComTimeOutException();
		else
			return readed_short;
	  }
	  
	  public void clearInputBuffer() throws ComIOException
	  {
		try
		{
			// Discards only what is already buffered; bytes arriving after available() reaches 0
			// remain for the next read.
			while(inputStream.available() > 0)
			{
				inputStream.read();
			}
		}
		catch(IOException e)
		{
			throw new ComIOException();
		}
	  }
	      
	  public COMAPI(int baud_rate) throws ComIOException {
	  	try {	    
	  		openPort(baud_rate);
	  	} catch (ComIOException e) {
	  		throw new ComIOException();
	  	}
	  }
	  
	  public void destroy()
	  {
		serialPort.close();
	  }

}
