import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * ReadCsc as its page uses it: the host starts it, then the page's script polls or reads the card
 * that each test lays on the reader stand-in.
 */
public class ReadCscTest {
	private static ReadCsc start() throws InterruptedException {
		ReadCsc applet = new ReadCsc();
		new AppletHost().start(applet, "TIMEOUT", "1");
		// Joining the applet's thread waits out its start-up work, which prints "Device Check
		// completed"; without it a later layCard could change replies while that work still runs.
		applet.thread.join();
		return applet;
	}

	/** Card 12345678h of type 3 with $50.0 (500 in 10 cents) left, transaction ID 3000. */
	private static int[] detect() {
		// Bytes 0 and 1 are reply code 21 and status 00. Then 12 34 56 78 and 03 give the ID and
		// type, 01 F4 at 13 is 500 (50.0) and 0B B8 at 24 is 3000.
		int[] reply = new int[206];
		AppletHost.put(reply, 0, 0x21, 0x00, 0x12, 0x34, 0x56, 0x78, 0x03);
		AppletHost.put(reply, 13, 0x01, 0xF4);
		AppletHost.put(reply, 24, 0x0B, 0xB8);
		return reply;
	}

	/** The getters give the card of detect(), and no failure. */
	private static void assertDetected(ReadCsc applet) {
		assertEquals("", applet.get_err_str());
		assertEquals(0x12345678L, applet.get_CardPhysicalID());
		assertEquals(3, applet.get_CardType());
		assertEquals(3000, applet.get_txnid());
		assertEquals(50.0, applet.get_RmnVal(), 1e-9);
	}

	@Test
	public void startChecksTheReader() throws Exception {
		AppletHost.layCard(AppletHost.DEVICE);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Restored in finally, so a failed assert does not leave System.out captured.
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals("", start().get_err_str());
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString().contains("Device Check completed"));
	}

	@Test
	public void pollDetectsTheCard() throws Exception {
		AppletHost.layCard(AppletHost.DEVICE, "20 = " + AppletHost.hex(detect()));
		ReadCsc applet = start();
		applet.poll_csc();
		assertDetected(applet);
	}

	@Test
	public void readGivesTheLatestTransactionAndTheHolder() throws Exception {
		int[] detect = detect();
		AppletHost.put(detect, 44, 0x1C, 0x70); // base day 7280
		for (int block = 0; block < 10; block++) { // SPID 2, type 5, $1.0 at 1000 s, 2000 s, ...
			// Times are stored as 3 bytes at 8 per second, so block 0 holds 8000 (1000 s) and
			// block 9 holds 80000 (10000 s); the type byte is doubled and 00 0A is 10, $1.0.
			int date = (block + 1) * 1000 * 8;
			AppletHost.put(detect, 46 + block * 16, 0x02, 5 * 2, 0x00, 0x0A,
					0x00, date >> 16, (date >> 8) & 0xFF, date & 0xFF, 0, 0, 0, 0x07);
		}
		// the 4th block is the latest: SPID 1, type 20, $30.0 at 36000 s, exit station 42
		AppletHost.put(detect, 46 + 3 * 16, 0x01, 20 * 2, 0x01, 0x2C, 0x00, 0x04, 0x65, 0x00, 0, 0, 0, 42);
		// The holder-block reply starts with code 4D and status 00. Text fields are written as
		// ASCII codes with trailing spaces, which get_Name and get_Hkid keep.
		int[] block = new int[82];
		AppletHost.put(block, 0, 0x4D, 0x00, 0x10, 0, 0, 0, 0x02, 0x1F, 0x40); // staff 2, entitlement 1F4h
		block[17] = 0x20; // entitlement + 1000h
		AppletHost.put(block, 18, "CHAN TAI MAN            ".chars().toArray());
		AppletHost.put(block, 42, 0x00, 0xD4, 0x31); // employee 54321
		AppletHost.put(block, 50, "A1234563        ".chars().toArray());
		AppletHost.put(block, 67, 0x01, 0x90); // concession expiry 190h
		block[71] = 0x05; // concession flag
		AppletHost.put(block, 74, 0x0B, 0xB8, 0x1C, 0x00); // born 3000 days before base date 7168
		block[81] = 0x10; // concession expiry + 1000h
		AppletHost.layCard(AppletHost.DEVICE, "20 = " + AppletHost.hex(detect), "4C = " + AppletHost.hex(block));
		ReadCsc applet = start();
		applet.read_csc();
		assertDetected(applet);
		assertEquals(1, applet.get_LTxSPID());
		assertEquals(20, applet.get_LTxType());
		assertEquals(300, applet.get_LTxAmount());
		// Block 3's 04 65 00 is 288000 = 36000 × 8, above every other block's time, so it is
		// reported though not last; 7280 comes from 1C 70 at offset 44.
		assertEquals(36000 + 7280 * 86400L, applet.get_LTxDt());
		assertEquals(42, applet.get_LTxExitStation());
		assertEquals(2, applet.get_StcCardType());
		assertEquals("CHAN TAI MAN            ", applet.get_Name());
		assertEquals(54321, applet.get_Empid());
		assertEquals("A1234563        ", applet.get_Hkid());
		assertEquals(7168 - 3000, applet.get_Dob());
		assertEquals(7168, applet.get_BaseDate());
		assertEquals(2, applet.get_StaffType());
		assertEquals(0x1F4 + 0x1000, applet.get_EntitleExpiryDate());
		assertEquals(0x190 + 0x1000, applet.get_ConExpiryDate());
		assertEquals(5, applet.get_ConFlag());
	}

	@Test
	public void detectFailuresGiveTheirMessages() throws Exception {
		AppletHost.layCard(AppletHost.DEVICE);
		ReadCsc applet = start();
		// One applet serves every case, so each call must replace the error string left by the
		// case before. The status goes at index 1 of an otherwise zero reply, and the code is the
		// assert message.
		String[][] cases = {
				{"10", "No Card is detected"},
				{"13", "CSC Blocked Exception in CSC Detect/Read"},
				{"18", "CSC Block Exception in CSC Detect/Read"},
				{"03", "CSC Parm Exception in CSC Detect/Read"},
				{"23", "CSC Recover Exception in CSC Detect/Read"}};
		for (String[] failure : cases) {
			int[] reply = new int[36];
			AppletHost.put(reply, 0, 0x21, Integer.parseInt(failure[0], 16));
			AppletHost.layCard(AppletHost.DEVICE, "20 = " + AppletHost.hex(reply));
			applet.poll_csc();
			assertEquals(failure[0], failure[1], applet.get_err_str());
			applet.read_csc();
			assertEquals(failure[0], failure[1], applet.get_err_str());
		}
	}

	@Test
	public void readFailuresGiveTheirMessages() throws Exception {
		AppletHost.layCard(AppletHost.DEVICE);
		ReadCsc applet = start();
		// The detect succeeds here, so the messages come from the holder-block read: status 14 or
		// 10 in the 4D reply, where 10 gives a read failure rather than "No Card".
		AppletHost.layCard(AppletHost.DEVICE, "20 = " + AppletHost.hex(detect()), "4C = 4D 14");
		applet.read_csc();
		assertEquals("No CSC in CSC Detect/Read", applet.get_err_str());
		AppletHost.layCard(AppletHost.DEVICE, "20 = " + AppletHost.hex(detect()), "4C = 4D 10");
		applet.read_csc();
		assertEquals("Read Exception in CSC Detect/Read", applet.get_err_str());
	}
}
