import static org.junit.Assert.assertEquals;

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
		host.start(new UpdateEOD(), "JUMPURL", "http://localhost/eod/done", "BAUDRATE", "0");
		assertEquals(Collections.singletonList(new URL("http://localhost/eod/done?STATUS=ERROR")), host.shown);
	}
}
