import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the browser's Java plug-in gives an applet: the page's parameters, and a context that
 * records each page that the applet asks the browser to show. Also lays cards on the reader.
 */
class AppletHost {
	/** The device check's reply: a reader with device ID 010A1B2C, so ESN 1B2Ch = 6956. */
	static final String DEVICE = "02 = " + hex(0x03, 0x00, 0x05, 0x01, 0x0A, 0x1B, 0x2C, 0x00, 0x00, 0x01, 0x00);

	final List<URL> shown = new ArrayList<URL>();

	/** Joins the applet to this host and calls init(), as the plug-in does. */
	void start(Applet applet, String... params) {
		Map<String, String> values = new HashMap<String, String>();
		// Parameters come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
					// Every other context call returns null. All of AppletContext's methods return
					// objects or void, so null is a valid answer.
					if (method.getName().equals("showDocument"))
						synchronized (shown) {
							shown.add((URL) args[0]);
						}
					return null;
				});
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AppletStub.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return values.get(args[0]);
					case "getAppletContext":
						return context;
					// isActive is the one stub method with a primitive result, where a null from
					// the proxy would throw NullPointerException.
					case "isActive":
						return Boolean.TRUE;
					default:
						return null;
					}
				}));
		applet.init();
	}

	/** Writes a card file of "code = reply bytes" lines and lays it on the reader stand-in. */
	static void layCard(String... lines) throws IOException {
		File card = File.createTempFile("card", ".properties");
		card.deleteOnExit();
		try (FileWriter out = new FileWriter(card)) {
			for (String line : lines)
				out.write(line + "\n");
		}
		System.setProperty("reader.card", card.getPath());
	}

	/** The reply data in a card file's form: hex bytes with spaces. */
	static String hex(int... bytes) {
		StringBuilder text = new StringBuilder();
		for (int b : bytes)
			text.append(String.format("%02X ", b));
		// trim drops the space after the last byte.
		return text.toString().trim();
	}

	/** Sets bytes from index at on. */
	static void put(int[] data, int at, int... bytes) {
		System.arraycopy(bytes, 0, data, at, bytes.length);
	}
}
