import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;

/**
 * UpdateEOD when the reader can't be opened: the port refuses a baud rate of 0. In a JVM of its
 * own, since the applet opens the reader once.
 */
public class UpdateEODNoReaderTest {
	@Test
	public void noReaderSendsThePageOnWithError() throws Exception {
		AppletHost host = new AppletHost();
		UpdateEOD applet = new UpdateEOD();
		// A baud rate of 0 makes setSerialPortParams throw. The assert follows start with no wait,
		// so init shows the error page before it returns.
		host.start(applet, "JUMPURL", "http://localhost/eod/done", "BAUDRATE", "0");
		assertEquals(Collections.singletonList(new URL("http://localhost/eod/done?STATUS=ERROR")), host.shown);
		// the page still paints the applet, though no run set its text
		applet.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
	}
}
