import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ReadCsc when its reader can't be opened, because another reader object holds the port. In a JVM
 * of its own, since the applet opens the reader once.
 */
public class ReadCscNoReaderTest {
	@Test
	public void pollAndReadTellTheFailure() throws Exception {
		// This object holds COM1 and never closes it, so the applet's own open finds the port in
		// use.
		new CscReaderWriter(115200);
		ReadCsc applet = new ReadCsc();
		new AppletHost().start(applet, "TIMEOUT", "1");
		applet.poll_csc();
		assertEquals("Com IO Exception in CSC Detect/Read", applet.get_err_str());
		applet.read_csc();
		assertEquals("Com IO Exception in CSC Detect/Read", applet.get_err_str());
	}
}
