import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The reader's commands that no applet calls, on the reader stand-in. */
public class CscReaderWriterTest {
	/** Each transaction block read gives SPID 1, type 20, amount 300, 36000 s, exit station 42. */
	@Test
	public void readLastTxKeepsTheTransaction() throws Exception {
		// The amount 012Ch is 300, and the date 046500h is 288000, which is 36000 s × 8, as in
		// ReadCscTest's blocks.
		AppletHost.layCard("2A = " + AppletHost.hex(0x2B, 0x00, 0x01, 0x14, 0x2C, 0x01, 0x00, 0x04, 0x65, 0x00,
				0x00, 0x00, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x00));
		CscReaderWriter reader = new CscReaderWriter(115200);
		reader.OctopusCSCReadLastTx();
		assertEquals(1, reader.LastTxnSPID);
		assertEquals(20, reader.LastTxnType);
		assertEquals(300, reader.LastTxnAmount);
		assertEquals(36000, reader.LastTxnDt);
		assertEquals(42, reader.LastTxnExitStation);
	}
}
