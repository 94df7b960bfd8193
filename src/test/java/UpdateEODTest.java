import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UpdateEOD's update run as its host starts it, on upload files that each test writes. Each run
 * waits 30 s after the reader's reset.
 */
public class UpdateEODTest {
	private static final String DONE = "http://localhost/eod/done";
	private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final AppletHost host = new AppletHost();
	private final List<String> progress = Collections.synchronizedList(new ArrayList<String>());

	/** The reader holds key file 3, EOD 17, blacklist 33, firmware 258 and CCH 65. */
	@Before
	public void layReader() throws IOException {
		int[] versions = new int[36];
		// 47 00 answers version query 46; from offset 16, five 4-byte big-endian values follow: 3,
		// 17, 33, 0102h = 258 and 65.
		AppletHost.put(versions, 0, 0x47, 0x00);
		AppletHost.put(versions, 16, 0, 0, 0, 3, 0, 0, 0, 17, 0, 0, 0, 33, 0, 0, 1, 2, 0, 0, 0, 65);
		AppletHost.layCard(AppletHost.DEVICE, "46 = " + AppletHost.hex(versions));
	}

	/** Starts UpdateEOD with these files, noting each step that it shows, and waits for its run. */
	private void run(String eod, String firmware, String blacklist, String keyfile) throws InterruptedException {
		UpdateEOD applet = new UpdateEOD() {
			public void repaint() {
				progress.add(displaytitle + ": " + displayprogress);
			}
		};
		host.start(applet, "EODFILE", eod, "FIRMWARE", firmware, "BLACKLIST", blacklist, "KEYFILE", keyfile,
				"JUMPURL", DONE, "BAUDRATE", "19200");
		// The join covers the whole run, including the 30 s wait after the reset, so each test
		// takes at least that long.
		applet.thread.join();
	}

	private interface Layout {
		void write(DataOutputStream out) throws IOException;
	}

	private String write(String name, Layout layout) throws IOException {
		File file = new File(folder.getRoot(), name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			layout.write(out);
		}
		// A file: URI string, which the page parameter passes on as the file's URL.
		return file.toURI().toString();
	}

	private String eod(int version) throws IOException {
		return write("eod.bin", out -> {
			out.writeBytes("EODF");
			out.write(new byte[6]);
			out.writeInt(version);
			out.writeInt(0);
			// The header is 4 + 6 + 4 + 4 + 4 = 22 bytes, so with 8 data bytes this field holds
			// 30.
			out.writeInt(22 + DATA.length); // the file's size
			out.write(DATA);
		});
	}

	/** Two records of DATA. */
	private String firmware(String header, int version) throws IOException {
		return write("firmware.bin", out -> {
			out.writeBytes(header);
			out.writeInt(version);
			out.writeShort(2);
			out.writeShort(0);
			for (int record = 0; record < 2; record++) {
				out.writeInt(0);
				out.writeShort(DATA.length);
				out.write(DATA);
			}
		});
	}

	private String blacklist(int version) throws IOException {
		return write("blacklist.bin", out -> {
			out.writeBytes("BLKL");
			out.write(new byte[6]);
			out.writeInt(version);
			out.writeInt(0);
			// The header is 4 + 6 + 4 + 4 + 4 + 36 + 4 = 62 bytes, so the size is 70 and offset 62
			// points just past it.
			out.writeInt(62 + DATA.length); // the file's size
			out.write(new byte[36]);
			out.writeInt(62); // where the data starts
			out.write(DATA);
		});
	}

	/** The key file's name as the page gives it, without the device ID that UpdateEOD adds. */
	private String keyfile(int version) throws IOException {
		String file = write("keyfile-010A1B2C", out -> {
			out.writeBytes("KEEPALIV");
			out.writeInt(version);
			out.writeShort(1);
			out.writeShort(0);
			out.writeInt(0); // key type
			out.writeShort(DATA.length);
			out.write(DATA);
		});
		// Cutting off DEVICE's device ID gives the name that UpdateEOD extends to find this file.
		return file.substring(0, file.length() - "-010A1B2C".length());
	}

	@Test
	public void updateUploadsEachFileAndReportsTheVersions() throws Exception {
		run(eod(18), firmware("FIRMWARE", 259), blacklist(34), keyfile(66));
		assertTrue(progress.contains("Upload EOD Ver : 18: 1 Record Done"));
		assertTrue(progress.contains("Upload Firmware Ver : 259Existing ver: 258: Record Count 2/2"));
		assertTrue(progress.contains("Upload BlackList Ver : 34: Record Count 1/1"));
		assertTrue(progress.contains("Upload CCH Ver : 66: Record Count 1/1"));
		// The URL reports the versions the reader held before the upload, and ESN 6956 comes from
		// DEVICE.
		assertEquals(Collections.singletonList(new URL(DONE + "?STATUS=OK&ERROR_NUM=0&ESN=6956"
				+ "&BLACKLISTVER=33&FIRMWAREVER=258&KEYFILEVER=3&EODVER=17&CCHVER=65")), host.shown);
	}

	@Test
	public void faultyOrCurrentFilesAreSkippedAndTheRestUploaded() throws Exception {
		String missing = new File(folder.getRoot(), "missing.bin").toURI().toString();
		// Each file fails differently: the EOD file does not exist, the firmware header is
		// FIRMWARX, and blacklist 33 equals the reader's. Only the key file is newer and well
		// formed.
		run(missing, firmware("FIRMWARX", 259), blacklist(33), keyfile(66));
		assertTrue(progress.contains("Update EOD: "));
		assertTrue(progress.contains("Upload Firmware: Invalid Firmware File Format"));
		assertTrue(progress.contains("Upload BlackList: Same BlackList File Version : 33"));
		assertTrue(progress.contains("Upload CCH Ver : 66: Record Count 1/1"));
		assertEquals(1, host.shown.size());
		// Only the prefix up to error number 0E4 is checked; on failure the message shows the
		// whole URL.
		assertTrue(host.shown.get(0).toString(), host.shown.get(0).toString().startsWith(DONE + "?STATUS=OK&ERROR_NUM=0E4&"));
	}
}
