/*
 * Applet that runs a card reader device through a fixed update sequence and then sends the browser
 * to a result page. init reads the applet parameters into fields and sets the colours and font. It
 * opens the shared reader object once and, if that works, starts a thread running run. run checks
 * the device, then sends the EOD file, firmware, blacklist and a per-device key file, then resets
 * the device and reads its version again. Before each step it updates the display fields and
 * repaints. A failed step appends a code to ErrorText instead of stopping the sequence, and the
 * final redirect carries those codes along with the device's version fields.
 */
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateEOD extends GenericApplet implements Runnable {

	/**
	 * Static, so every instance of this applet class in the same class loader shares one reader;
	 * init creates it only while it is still null.
	 */
	private static CscReaderWriter CSC = null;
	private AppletContext ac;
	private String jumpURLString = null;
	private String promptURLString = null;
	private String productIDString = null;
	private String timeoutString = null;
	private String portNumberString = null;
	private String jumpTargetString = null;
	private String promptTargetString = null;
	private String baudRateString = null;

	private String blacklist = "";
	private String firmware = "";
	private String keyfile = "";
	private String eodfile = "";

	private String queryString = "";

	private String status = "";
	/**
	 * init replaces this 30 second default with TIMEOUT seconds times 1000, so TIMEOUT=45 gives
	 * 45000.
	 */
	private long cardDetectTimeMS = 30000;
	private short portNumber = 1;
	private short baudRate = 19200;
	private String fgColorString = null;
	private String bgColorString = null;
	/**
	 * Colours are 24-bit RGB values; FGCOLOR and BGCOLOR may use any form Integer.decode reads,
	 * such as 0xFF0000 or #FF0000.
	 */
	private int fgColorValue = 0xffffff;
	private int bgColorValue = 0x000000;
	private Font fn = new Font("SansSerif", Font.PLAIN, 18);
	private int maxx, maxy;
	/**
	 * Starts as "0". Each failed step in run appends its letter and a digit for the exception
	 * kind, so a failed EOD read plus a key file IOException gives "0E1K4".
	 */
	private String ErrorText="0";

	Thread thread;

	/**
	 * Builds JUMPURL + "?STATUS=" + sts + "&" + querySuffix and shows it in the jump target frame.
	 */
	private void routeTo(String sts, String querySuffix) {
		URL url = null;
		String queryString = "?STATUS=" + sts + "&" + querySuffix;

		try {
			url = new URL(jumpURLString + queryString);
		} catch (MalformedURLException e) {
		}

		ac.showDocument(url, jumpTargetString);
	}

	/**
	 * Same redirect with only STATUS in the query; used when the device cannot be opened or
	 * checked.
	 */
	private void routeTo(String sts) {
		URL url = null;
		String queryString = "?STATUS=" + sts;

		try {
			url = new URL(jumpURLString + queryString);
		} catch (MalformedURLException e) {
		}

		ac.showDocument(url, jumpTargetString);
	}

	public String displaytitle = "";
	public String displaytext = "";
	public String displayprogress = "";

	/**
	 * Each display field starts empty, since drawString does not accept null text and the first
	 * paint comes before the run sets them.
	 */
	public void paint(Graphics g) {
		g.drawString(displaytitle, 10, 50);
		g.drawString(displaytext, 10, 100);
		g.drawString(displayprogress, 10, 150);
	}

	/**
	 * Appends "?" and the query to the given prompt URL and opens it in the prompt target frame.
	 */
	private void showPrompt(String promptURLString, String queryString) {
		URL url = null;

		try {
			String qs = "?" + queryString;
			url = new URL(promptURLString + qs);
		} catch (MalformedURLException e) {
		}

		ac.showDocument(url, promptTargetString);
	}

	public void init() {
		boolean cscOK = true;
		ac = getAppletContext();
		blacklist = getParameter("BLACKLIST");
		firmware = getParameter("FIRMWARE");
		keyfile = getParameter("KEYFILE");
		eodfile = getParameter("EODFILE");

		jumpURLString = getParameter("JUMPURL");
		promptURLString = getParameter("PROMPTURL");
		timeoutString = getParameter("TIMEOUT");

		baudRateString = getParameter("BAUDRATE");
		portNumberString = getParameter("PORTNO");
		fgColorString = getParameter("FGCOLOR");
		bgColorString = getParameter("BGCOLOR");

		jumpTargetString = getParameter("JUMPTARGET");
		promptTargetString = getParameter("PROMPTTARGET");

		// TIMEOUT is in seconds, and non-numeric text falls back to the 30 second default.
		if (timeoutString != null) {
			try {
				cardDetectTimeMS = ((Long.valueOf(timeoutString)).longValue()) * 1000;
			} catch (NumberFormatException e) {
				cardDetectTimeMS = 30000;
			}
		}

		// Text that is not a number in short range leaves the default of 19200 in place.
		if (baudRateString != null) {
			try {
				baudRate = Short.parseShort(baudRateString);
			} catch (NumberFormatException e) {
			}
		}

		if (portNumberString != null) {
			try {
				portNumber = Short.parseShort(portNumberString);
			} catch (NumberFormatException e) {
			}
		}

		if (fgColorString != null) {
			try {
				fgColorValue = Integer.decode(fgColorString).intValue();
			} catch (NumberFormatException e) {
			}
		}
		if (bgColorString != null) {
			try {
				bgColorValue = Integer.decode(bgColorString).intValue();
			} catch (NumberFormatException e) {
			}
		}
		// Missing targets default to _self, so redirects replace the applet's own page.
		if (jumpTargetString == null) {
			jumpTargetString = "_self";
		}
		if (promptTargetString == null) {
			promptTargetString = "_self";
		}

		Dimension dim = size();
		maxx = dim.width;
		maxy = dim.height;

		setBackground(new Color(bgColorValue));
		setForeground(new Color(fgColorValue));
		setFont(fn);

		// Only the first instance to initialise opens the device at its baud rate; later instances
		// reuse that device, and their BAUDRATE is not applied.
		if (CSC == null) {
			try {
				CSC = new CscReaderWriter(baudRate);
			} catch (ComIOException e1) {
				cscOK = false;
			}
		}

		// Without a device, no thread is started and the browser goes straight to the error
		// status.
		if (cscOK == false) {
			routeTo(ST_ERROR);
		} else {
			thread = new Thread(this);
			thread.start();
		}

	}

	public void run() {

		// Failure in the device check or the first version read is the only case that aborts run,
		// and it redirects with no result query.
		try {
			CSC.OctopusCSCChkDevice();
			CSC.OctopusVersion();
		} catch (ComIOException e) {
			routeTo(ST_ERROR);
			return;
		} catch (ComTimeOutException e) {
			routeTo(ST_ERROR);
			return;
		}

		try {

			displaytitle = "Update EOD";
			displaytext = eodfile;
			displayprogress = "";
			repaint();
			CSC.OctopusEOD(eodfile, this);
		} catch (ComIOException e) {
			ErrorText=ErrorText+"E1";
		} catch (ComTimeOutException e) {
			ErrorText=ErrorText+"E2";
		} catch (MalformedURLException e) {
			ErrorText=ErrorText+"E3";
		} catch (IOException e) {
			ErrorText=ErrorText+"E4";
		}

		// Each step has its own try block, so a failed EOD transfer does not stop the firmware,
		// blacklist and key file steps.
		try {
			displaytitle = "Upload Firmware";
			displaytext = firmware;
			repaint();
			CSC.OctopusFirmware(firmware, this);
		} catch (ComIOException e) {
			ErrorText=ErrorText+"F1";
		} catch (ComTimeOutException e) {
			ErrorText=ErrorText+"F2";
		} catch (MalformedURLException e) {
			ErrorText=ErrorText+"F3";
		} catch (IOException e) {
			ErrorText=ErrorText+"F4";
		}
		try {
			displaytitle = "Upload BlackList";
			displaytext = blacklist;
			repaint();

			CSC.OctopusBlackList(blacklist, this);
		} catch (ComIOException e) {
			ErrorText=ErrorText+"B1";
		} catch (ComTimeOutException e) {
			ErrorText=ErrorText+"B2";
		} catch (MalformedURLException e) {
			ErrorText=ErrorText+"B3";
		} catch (IOException e) {
			ErrorText=ErrorText+"B4";
		}

		try {

			// key file name is suffixed with the device id in hex, padded to an even length
			String idStr = Long.toHexString(CSC.FullDeviceID).toUpperCase();
			// For example, device id 0xABC gives "ABC", which is padded to "0ABC", so the key file
			// becomes keyfile-0ABC.
			if (idStr.length() % 2 != 0)
				idStr = "0" + idStr;

			displaytitle = "Upload KeyFile";
			displaytext = keyfile + "-" + idStr;
			repaint();

			CSC.OctopusCCH(keyfile + "-" + idStr, this);
		} catch (ComIOException e) {
			ErrorText=ErrorText+"K1";
		} catch (ComTimeOutException e) {
			ErrorText=ErrorText+"K2";
		} catch (MalformedURLException e) {
			ErrorText=ErrorText+"K3";
		} catch (IOException e) {
			ErrorText=ErrorText+"K4";
		}

		// An interrupted 30 second wait records R5 and skips the version read that follows it.
		try {

			displaytitle = "";
			displaytext = "Reset target Please Wait ... ";
			displayprogress = "";
			repaint();

			// give the device time to restart before reading its version again
			CSC.OctopusReset();
			thread.sleep(30000);

			CSC.OctopusVersion();

			displaytext = "Get New Version Information";
			repaint();
		} catch (ComIOException e) {
			ErrorText=ErrorText+"R1";
		} catch (ComTimeOutException e) {
			ErrorText=ErrorText+"R2";
		} catch (InterruptedException e) {
			ErrorText=ErrorText+"R5";
		}

		// ERROR_NUM is exactly "0" only when every step after the device check succeeded; the
		// other values are read from the shared reader's fields.
		queryString = "ERROR_NUM=" + ErrorText 
				+ "&ESN=" + CSC.DeviceID + "&BLACKLISTVER="
				+ CSC.BlackListVersion + "&FIRMWAREVER="
				+ CSC.FirmwareVersion + "&KEYFILEVER=" + CSC.KeyVersion
				+ "&EODVER=" + CSC.EODVersion + "&CCHVER=" + CSC.CCHVersion;

		// Sent with the OK status even when ErrorText holds codes, so failures are visible only in
		// ERROR_NUM.
		routeTo(ST_OK, queryString);
	}
}
