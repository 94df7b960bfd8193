import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/*
This class implements the Csc Reader Writer Command Interface
*/
public class CscReaderWriter {

	//Constant value
		private short CommPort = 2;		//reader in COM2
		private char Parity='N';			//None
		private short WordLen = 8; 		//8bit
		private int BaudRate = 9600;		//baud rate = 9600
		/**
		 * Used for every read: ack, header, payload and checksum.
		 */
		private int ICTimeOut = 10000;		//time out in ms
		private short Retries ;			//Number of times retring on comm error
		
		private short CommandLength;	// Length of the command data
		private short PacketLength;		// Packet length = command data + 7 bytes (5 bytes for wrapper, checksum and postamble)
		private short LengthCheckSum;	// Length Checksum
		private short DataCheckSum;		// Data checksum
		
		/**
		 * In sendPacket a reply must match ACK byte for byte; waitResponseData answers each
		 * response frame with ACK or NAK.
		 */
		private short ACK[] = {
			0x00,0x00,0xff,0x00,0xff,0x00};
		private short NAK[] = {
			0x00,0x00,0xff,0xff,0x00,0x00
		};

	// public variable
	
	// CSC general Information
		public short RWKeyVersion;	
		public short RWCardKeyFileVersion;					// Card key file version
		public short[] RWCardKeyVersion = new short[5];		    		// 5 keys
		public long FirmwareVersion;
		public String FirmwareText;
	
	// Response Information
		public short ResponseCode;
		public short ErrorCode;
		
	// Card Data	
		//Reader device ID
		public long DeviceID = 0;
		public long FullDeviceID = 0;
		//Special Purpose ID, 8bits
		public short SPID = 1;
		
		public long LastAVMachine = 0;
		public short BlockingBit;
		// Transaction ID of last S/V, 16 bits
		//This value is cyclical. FFFF follows by 0000
		public int TxnID;
		// Accum value of last S/V (not 10 cents format)
		public int LastAVAccum = 0;			
		// Add Value date of last S/V
		public int LastAVDate = 0;
		// Add Value type of last S/V
		public int LastAVType = 0;
		// Julian day of last add value
		public int LastJulianDay = 0;
		public short CardType;
		public short StcCardType;
		public short TransactionSummary;
		// Bonus point counter
		public short BonusPointCounter;
		//Bonus Point Version
		public short BonusPointVersion;
		// Language bit
		//0 for Chiness
		//1 for English
		public short LanguageBit = 0;
		public short ConcessionType = 0;
		public short IssuerID;
		// The unit of remaining value is 10 cents
		public long PurseValueIn10Cents;
		public int UDSN;
		//Autopay amount, will be multipled by 500
		public long AutopayAmount;
		//This is the no. of auto pays already done in the month
		public short AutopayCounter;
		// Remaining value as read from the card
		private long RemainingValueIn10Cents;
		// Negative Value Limit, unit is dollar
		public short NegativeValueLimit;
		public short DetectWaitTime;
		// 32bits
		public long PhysicalID;
		// Resumed Card Flag
		//0 for not Resume
		//1 for Resume
		public short fRecovered;
		//Card Key Version
		public short OctopusCardKeyVersion;
		public short fTransOnly;
		//Incomplete Txn, 1bit
		public short fIncomplete;
		public Date cardBaseDate;
		
		public int BONUS_PT_REMAIN;
		public int BONUS_PT_DATE;
		//Quick finder for Base Day
		public int BASE_DAY;
	
		/**
		 * Indexes 0..15 hold one 16-byte block and index 16 holds bit 0 of byte 3 from
		 * OctopusCSCReadMTRBlock. Several reads reuse it, so it holds whatever the last one left.
		 */
		public short BlockData[] = new short[0x11];	// All the Raw Block data
   
		public short TxnType = 0;			// Transaction Type
		public double TxnAmount = 0;			// Txn Amount
		public short TxnProduct = 0;		    		// Purchase
		public long TxnAutopayAmount = 0;		// Auto pay Amount
		public short TxnAutopayFlag = 0;		// Auto pay Flag
		public Date TxnDateTime;		// Date and time of transaction
	// States (Temp)
		public int AutoPay_LastAVAccum = 0;	
		public int AutoPay_LastAVType = 0;
		public int AutoPay_LastJulianDay = 0;
		public long AutoPay_LastAVMachine = 0;
		public int AutoPay_UDSN = 0;
		public int AutoPay_TXNID = 0;
		public long AutoPay_RV = 0; //10 cents
	
	// Block Reason Code
		// Card is blocked
		public short Blk_Reason = 0;

	// Staff card or Concession or Anonymous card
		public long Empid;
		public String HolderName;
		public String Hkid;
		public long BaseDate = 0;
		public long Dob = 0;
	// Last transaction info
		public short LastTxnSPID = 0;	
		public short LastTxnType = 0;
		public long LastTxnAmount = 0;
		public long LastTxnDt = 0;
		public short LastTxnExitStation = 0;	// Last Exit staion for Entrance/Autopay/Escalator
	// Summary
		public long NumAutopay = 0;
		public long ValAutopay = 0;
		public long NumFareDeduct = 0;
		public long ValFareDeduct = 0;
	
	// State (Autoreact)	
		public long ARSNumber = 0;	
		public long KeyVersion = 0;
		public long EODVersion = 0;
		public long BlackListVersion = 0;
		public long CCHVersion = 0;
		public short staffType = 0;
		public long entitleExpiryDate = 0;
		public long conExpiryDate = 0;
		public short conFlag = 0;
		public short blocknum = 1;
		public String errorcod = "";
	// Private Comm Driver Object
		private COMAPI ComDriver;


	// Get Transaction Date
		public String getTxnDate() { 
		// getYear counts from 1900 and getMonth from 0, hence the offsets; the parts are not
		// zero-padded. This throws NullPointerException until a detect, deduct or AR call has set
		// TxnDateTime.
		return new StringBuffer() 
		.append(Integer.toString(TxnDateTime.getYear()+1900)) 
		.append("-") 
		.append(Integer.toString(TxnDateTime.getMonth()+1)) 
		.append("-") 
		.append(Integer.toString(TxnDateTime.getDate())) 
		.toString(); 
		} 

			
	// Get Transaction Time
		public String getTxnTime() { 
			return new StringBuffer() 
			.append(Integer.toString(TxnDateTime.getHours())) 
			.append(":") 
			.append(Integer.toString(TxnDateTime.getMinutes())) 
			.append(":") 
			.append(Integer.toString(TxnDateTime.getSeconds())) 
			.toString(); 
		} 
		
	//Constructor
		public CscReaderWriter(int b) throws ComIOException {
			//Overwrite local variables
			BaudRate = b;
			//Create a private Comm Driver object

			try{
				// The driver is opened here at the given baud rate; if that fails, the exception
				// propagates and no object is created.
				ComDriver = new COMAPI(BaudRate);
			}catch(ComIOException ioe) {
				throw ioe;
			}		

		}

		public CscReaderWriter() throws ComIOException {
			try{
				// This constructor uses the default of 9600 baud.
				ComDriver = new COMAPI(BaudRate);
			}catch(ComIOException ioe) {
				throw ioe;
			}		
		}


	//Check Octopus Status	
		public void OctopusCSCChkDevice() throws ComIOException, ComTimeOutException {
			// Command 0x02 followed by five zero bytes. The fields are filled without checking
			// ErrorCode, so even an error answer must carry at least 11 shorts.
			short Command[] = new short[6];
			short ResponseData[] = new short[0];

			//Initialized variables
			RWKeyVersion = 0;
			RWCardKeyFileVersion = 0;					// Card key file version
			RWCardKeyVersion[0] = 0;		    		// 5 keys
			RWCardKeyVersion[1] = 0;
			RWCardKeyVersion[2] = 0;
			RWCardKeyVersion[3] = 0;
			RWCardKeyVersion[4] = 0;
			FirmwareVersion = 0;
			FirmwareText = "";
			
			Command[0] = 0x02; // Command Code
			Command[1] = 0x00;
			Command[2] = 0x00;
			Command[3] = 0x00;
			Command[4] = 0x00;
			Command[5] = 0x00;
			
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];
			System.out.println("Device Check Response Code = "+ResponseCode);
			System.out.println("Device Check Error Code = "+ErrorCode);
	        
			RWKeyVersion = ResponseData[2];
		    FullDeviceID = ResponseData[3]*16777216 +
		    		ResponseData[4]*65536+ResponseData[5]*256+
		    		ResponseData[6];
			// DeviceID keeps only bytes 5..6, the low 16 bits of FullDeviceID.
			DeviceID = ResponseData[5]*256 + 
				ResponseData[6];
			FirmwareVersion = ResponseData[7]*16777216 +
				ResponseData[8]*65536+ResponseData[9]*256+
				ResponseData[10];
			FirmwareText = "";
		}

	//Send Auth 1
		public void Send_auth_1() throws ComIOException, ComTimeOutException {
			short Command[] = new short[10];
			short ResponseData[] = new short[0];
	
			
			Command[0] = 0x04; // Command Code
			Command[1] = 0x00;
			Command[2] = 0x00;
			Command[3] = 0x00;
			Command[4] = 0x00;
			Command[5] = 0x00;
			Command[6] = 0x00;
			Command[7] = 0x00;
			Command[8] = 0x00;
			Command[9] = 0x00;

			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];
			System.out.println("Auth 1 Response Code = "+ResponseCode);
			System.out.println("Auth 1 Error Code = "+ErrorCode);
		}

	//Send Auth 2
		public void Send_auth_2() throws ComIOException, ComTimeOutException {
			short Command[] = new short[10];
			short ResponseData[] = new short[0];

			Command[0] = 0x06; // Command Code
			Command[1] = 0x00;
			Command[2] = 0x00;
			Command[3] = 0x00;
			Command[4] = 0x00;
			Command[5] = 0x00;
			Command[6] = 0x00;
			Command[7] = 0x00;
			Command[8] = 0x00;
			Command[9] = 0x00;

			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
		    ErrorCode = ResponseData[1];

		    System.out.println("Auth 2 Response Code = "+ResponseCode);
			System.out.println("Auth 2 Error Code = "+ErrorCode);
			
		}

		
	//Detect Octopus
		public void OctopusCSCDetect(long timeout) throws CscPollTimeoutException, CscBlockException, CscParmException, CscRecoverException, ComTimeOutException, ComIOException, CscBlockedException {
			// Polls with the auto-detect command until a card answers or timeout ms pass. Error
			// 0x10 or 0x20 means keep polling, with no pause between sends; success goes on to
			// parse the card record; every other code throws. A timeout of zero or less sends
			// nothing and throws CscPollTimeoutException.
			boolean found = false;
			Date currentDate;
			short Command[];
			short ResponseData[] = new short[0];
			
			
			long  queryPeriodInMilliSecond = 0;

			this.DetectWaitTime = 500;
			this.PhysicalID = 0;
			this.fRecovered = 0;
			this.OctopusCardKeyVersion = 0;

			Command = new short[5];
			
			// command submitted to device
			Command[0] = 0x20;					// command code for auto detect
			Command[1] = 0x00;
			Command[2] = 0x00;
			Command[3] = 0x00;
			Command[4] = 0x00;
			
			long milli_second;

			long t;

			//Start time
			milli_second = System.currentTimeMillis();
			//end time
			queryPeriodInMilliSecond = timeout;

			queryPeriodInMilliSecond = queryPeriodInMilliSecond + milli_second;

			//Convert to CSC seconds
			// 01/01/2000, 00:00:00 local time
			t = milli_second -  new java.util.Date(100, 0, 1).getTime() ;
			t = t/1000;

			System.out.println("In CscReaderWriter : Before preparing command packet");
	
			// The seconds go big-endian into bytes 1..4: t = 0x12345678 gives 12 34 56 78. They
			// are taken once, so every poll repeats the same timestamp.
			Command[4] = (short)(t % 256L);
			t = t/256L;
			Command[3] = (short)(t % 256L);
			t = t/256L;
			
			//Date and time
			
			Command[2] = (short)(t % 256L);
			Command[1] = (short)(t/256L);
		
			System.out.println("In CscReaderWriter : After preparing command packet");
			TxnDateTime = new Date();
			while(milli_second < queryPeriodInMilliSecond && !found) {	//polling
				try {
					ResponseData =  sendCommandData(Command);
				} catch (ComTimeOutException cte) {
					throw cte;
				} catch (ComIOException ioe) {
					throw ioe;
				}
				System.out.println("In CscReaderWriter : After sending command packet");
				// Response code and errorcode
				ResponseCode = ResponseData[0];
				ErrorCode = ResponseData[1];
				errorcod = "ERROR"+ErrorCode;
				
				System.out.println("In CscReaderWriter : Response[1]");
				System.out.println("Card Detect Response Code = "+ResponseCode);
				System.out.println("Card Detect Error Code = "+ErrorCode);

				switch(ErrorCode){
				case 0x00:					// Success
					found = true;
					break;

				case 0x10:					// no card or fail to read 
				case 0x20:					// weak field or tranceiver fail
					found = false;
					break;			

				case 0x03:					// parameter error
					System.out.println("Error = "+ErrorCode);
					throw new CscParmException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();
					
				case 0x18:					//  Block Reason
					// For a blocked card the record fields are stored before the throw, so a
					// CscBlockException handler can read UDSN, PhysicalID, the last add-value
					// fields, IssuerID and Blk_Reason. These offsets differ from the success
					// layout below.
					this.UDSN = ResponseData[9]*256 +
						ResponseData[10];
					this.TxnType = ResponseData[18];

					this.PhysicalID = 			
						((long)ResponseData[19]<<24)+
						(ResponseData[20]<<16)+
						(ResponseData[21]<<8)+
						ResponseData[22];
					
					//AV_TYPE and AV_ACCUM
					this.LastAVType = 		
						(ResponseData[23]&0xe0)/32;
					// Byte 23 packs the add-value type in bits 7..5 and the accum in bits 4..1:
					// 0xA5 gives type 5 and accum 2.
					this.LastAVAccum = 		
						(ResponseData[23]&0x1e)/2;

					// Bit 0 of byte 23 and byte 24 form a 9-bit day, 0..511: 0xA5, 0x10 gives
					// 0x110 = 272.
					LastJulianDay = (ResponseData[23]*256 + ResponseData[24]) & 0x1FF;
					this.LastAVMachine = 		
						ResponseData[25]*65536+ResponseData[26]*256+
						ResponseData[27];

					this.IssuerID = 		
						(short)((ResponseData[28]&0xf0)/16);

					Blk_Reason = ResponseData[35];
					throw new CscBlockException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				default:
					System.out.println(ErrorCode);
					throw new CscParmException();
				}
				currentDate = new Date();
				milli_second = currentDate.getTime();
			}

			
			if(!found) {
				throw new CscPollTimeoutException();
			}
			
			// Physical ID		
			this.PhysicalID = 			
				ResponseData[2];
			// Each step shifts the ID left one byte, so 0x01, 0x02, 0x03, 0x04 builds 0x01020304.
			this.PhysicalID = this.PhysicalID * 256L + 
				ResponseData[3];
			this.PhysicalID = this.PhysicalID * 256L + 
				ResponseData[4];
			this.PhysicalID = this.PhysicalID * 256L + 
				ResponseData[5];

			System.out.println("Card Detect Phy id = "+PhysicalID);
			
			this.CardType = 			
				ResponseData[6];
			this.ConcessionType = 			
				ResponseData[7];
			// Reader values 1 and 2 map to 0 and 1; any other value is kept as read. The sc2
			// detect does no such mapping.
			if(ResponseData[7] == 0x01)
				this.ConcessionType = 0;
			if(ResponseData[7] == 0x02)
				this.ConcessionType = 1;
			
			this.LanguageBit = 			
				ResponseData[8];

			System.out.println("Card Detect card type = "+CardType);
			System.out.println("Card Detect ConcessionType = "+ConcessionType);

			// A high byte of 0xC0 or more is a negative day count
			if (ResponseData[9] >= 0xC0) {
				// This is 0x10000 minus the raw 16-bit value, negated: 0xFF, 0xFE gives -2. Raw
				// values 0x8000..0xBFFF stay positive here, while BASE_DAY turns negative from
				// 0x80.
				LastAVDate = (0x10000-
					(ResponseData[9]*256 + ResponseData[10]))*(-1);
			} else {
				LastAVDate = ResponseData[9]*256+ResponseData[10];
			}

			System.out.println("Card Detect LastAVDate = "+LastAVDate);
			LastAVAccum = ResponseData[11];
			LastAVType = ResponseData[12];

			System.out.println("Card Detect LastAVAccum = "+LastAVAccum);
			System.out.println("Card Detect LastAVType = "+LastAVType);

			this.RemainingValueIn10Cents =
				ResponseData[13] * 256 + 
				ResponseData[14];

			System.out.println("Card Detect Remain Val = "+ RemainingValueIn10Cents);
			
			// The cast to short makes a raw value of 0x8000 or more read as negative.
			this.NegativeValueLimit = 			
				(short)(ResponseData[15]*256+
				ResponseData[16]);

			System.out.println("Card Detect Neg Value lmt = "+NegativeValueLimit);
			// NegativeValueLimit is in dollars, so ×10 brings it to 10-cent units. Remaining 1234
			// with limit 35 gives 1234 - 350 = 884, that is $88.40.
			this.PurseValueIn10Cents = 
				this.RemainingValueIn10Cents - this.NegativeValueLimit * 10;
			
			this.IssuerID = 			
				ResponseData[17];

			System.out.println("Card Detect issue id = "+IssuerID);
			
			this.LastAVMachine = 			
				((long)ResponseData[18]<<24)+
				(ResponseData[19]<<16)+
				(ResponseData[20]<<8)+
				ResponseData[21];	

			System.out.println("Card Detect Last AV Mach = "+LastAVMachine);
			
			// The card byte is scaled by 500, so 2 gives 1000.
			this.AutopayAmount =  
				ResponseData[22]*500;	
			this.AutopayCounter = 
				ResponseData[23];
			
			System.out.println("Card Detect AutopayAmount = "+ AutopayAmount );
			System.out.println("Card Detect AutopayCounter = "+ AutopayCounter );
			


			this.TxnID = 			
				ResponseData[24]*256+
				ResponseData[25];

			System.out.println("Card Detect TxnID = "+ TxnID );

			this.OctopusCardKeyVersion = 			
				ResponseData[26];
			this.fRecovered = 			
				ResponseData[27];

			System.out.println("Card Detect Key Ver = "+ OctopusCardKeyVersion);
			System.out.println("Card Detect fRecovered = "+ fRecovered);
			// BASE_DAY is set only by OctopusCSCDetect_sc2, so this prints whatever an earlier
			// call left.
			System.out.println("Card Detect BASE_DAY = "+ BASE_DAY);
			
		}

	//Detect Octopus
		public void OctopusCSCDetect_sc2(long timeout) throws CscPollTimeoutException, CscBlockException, CscParmException, CscRecoverException, ComTimeOutException, ComIOException, CscBlockedException {
			// Works like OctopusCSCDetect, but sends an 8-byte command and gets a longer answer.
			// From that answer it also takes BASE_DAY and scans ten 16-byte transaction records
			// for the newest one. The answer must reach ResponseData[205], or the scan throws
			// ArrayIndexOutOfBoundsException.
			boolean found = false;
			Date currentDate;
			short Command[];
			short ResponseData[] = new short[0];
			
			
			long  queryPeriodInMilliSecond = 0;

			System.out.println("Inside OctopusCSDetect_sc2");
			this.DetectWaitTime = 500;
			this.PhysicalID = 0;
			this.fRecovered = 0;
			this.OctopusCardKeyVersion = 0;

			Command = new short[8];
			
			// command submitted to device
			Command[0] = 0x20;					// command code for auto detect
			Command[1] = 0x00;
			// Bytes 2 and 3 are fixed values sent ahead of the timestamp, which fills bytes 4..7.
			Command[2] = 0x02;
			Command[3] = 0x0A;
			Command[4] = 0x00;	
			Command[5] = 0x00;		
			
			
			long milli_second;

			long t;

			//Start time
			milli_second = System.currentTimeMillis();
			//end time
			queryPeriodInMilliSecond = timeout;

			queryPeriodInMilliSecond = queryPeriodInMilliSecond + milli_second;

			//Convert to CSC seconds
			// 01/01/2000, 00:00:00 local time
			t = milli_second -  new java.util.Date(100, 0, 1).getTime() ;
			t = t/1000;

			System.out.println("In CscReaderWriter : Before preparing command packet");
	
			Command[7] = (short)(t % 256L);
			t = t/256L;
			Command[6] = (short)(t % 256L);
			t = t/256L;
			
			//Date and time
			
			Command[5] = (short)(t % 256L);
			Command[4] = (short)(t/256L);
		
			System.out.println("In CscReaderWriter : After preparing command packet");
			TxnDateTime = new Date();
			while(milli_second < queryPeriodInMilliSecond && !found) {	//polling
				try {
					ResponseData =  sendCommandData(Command);
				} catch (ComTimeOutException cte) {
					throw cte;
				} catch (ComIOException ioe) {
					throw ioe;
				}
				System.out.println("In CscReaderWriter : After sending command packet");
				// Response code and errorcode
				ResponseCode = ResponseData[0];
				ErrorCode = ResponseData[1];
				errorcod = "ERROR"+ErrorCode;
				
				System.out.println("In CscReaderWriter : Response[1]");
				System.out.println("Card Detect Response Code = "+ResponseCode);
				System.out.println("Card Detect Error Code = "+ErrorCode);

				switch(ErrorCode){
				case 0x00:					// Success
					found = true;
					break;

				case 0x10:					// no card or fail to read 
				case 0x20:					// weak field or tranceiver fail
					found = false;
					break;			

				case 0x03:					// parameter error
					System.out.println("Error = "+ErrorCode);
					throw new CscParmException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();
					
				case 0x18:					//  Block Reason
					this.UDSN = ResponseData[9]*256 +
						ResponseData[10];
					this.TxnType = ResponseData[18];

					this.PhysicalID = 			
						((long)ResponseData[19]<<24)+
						(ResponseData[20]<<16)+
						(ResponseData[21]<<8)+
						ResponseData[22];
					
					//AV_TYPE and AV_ACCUM
					this.LastAVType = 		
						(ResponseData[23]&0xe0)/32;
					this.LastAVAccum = 		
						(ResponseData[23]&0x1e)/2;

					LastJulianDay = (ResponseData[23]*256 + ResponseData[24]) & 0x1FF;
					this.LastAVMachine = 		
						ResponseData[25]*65536+ResponseData[26]*256+
						ResponseData[27];

					this.IssuerID = 		
						(short)((ResponseData[28]&0xf0)/16);

					Blk_Reason = ResponseData[35];
					throw new CscBlockException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				default:
					System.out.println(ErrorCode);
					throw new CscParmException();
				}
				currentDate = new Date();
				milli_second = currentDate.getTime();
			}

			
			if(!found) {
				throw new CscPollTimeoutException();
			}
			
			// Physical ID		
			this.PhysicalID = 			
				ResponseData[2];
			this.PhysicalID = this.PhysicalID * 256L + 
				ResponseData[3];
			this.PhysicalID = this.PhysicalID * 256L + 
				ResponseData[4];
			this.PhysicalID = this.PhysicalID * 256L + 
				ResponseData[5];

			System.out.println("Card Detect Phy id = "+PhysicalID);
			
			this.CardType = 			
				ResponseData[6];
			// ConcessionType is kept as read, with no 1/2 remap.
			this.ConcessionType = 			
				ResponseData[7];
			this.LanguageBit = 			
				ResponseData[8];

			System.out.println("Card Detect card type = "+CardType);
			System.out.println("Card Detect ConcessionType = "+ConcessionType);

			// A high byte of 0xC0 or more is a negative day count
			if (ResponseData[9] >= 0xC0) {
				LastAVDate = (0x10000-
					(ResponseData[9]*256 + ResponseData[10]))*(-1);
			} else {
				LastAVDate = ResponseData[9]*256+ResponseData[10];
			}

			System.out.println("Card Detect LastAVDate = "+LastAVDate);
			LastAVAccum = ResponseData[11];
			LastAVType = ResponseData[12];

			System.out.println("Card Detect LastAVAccum = "+LastAVAccum);
			System.out.println("Card Detect LastAVType = "+LastAVType);

			this.RemainingValueIn10Cents =
				ResponseData[13] * 256 + 
				ResponseData[14];

			System.out.println("Card Detect Remain Val = "+ RemainingValueIn10Cents);
			
			this.NegativeValueLimit = 			
				(short)(ResponseData[15]*256+
				ResponseData[16]);

			System.out.println("Card Detect Neg Value lmt = "+NegativeValueLimit);
			this.PurseValueIn10Cents = 
				this.RemainingValueIn10Cents - this.NegativeValueLimit * 10;
			
			this.IssuerID = 			
				ResponseData[17];

			System.out.println("Card Detect issue id = "+IssuerID);
			
			this.LastAVMachine = 			
				((long)ResponseData[18]<<24)+
				(ResponseData[19]<<16)+
				(ResponseData[20]<<8)+
				ResponseData[21];	

			System.out.println("Card Detect Last AV Mach = "+LastAVMachine);
			
			this.AutopayAmount =  
				ResponseData[22]*500;	
			this.AutopayCounter = 
				ResponseData[23];
			
			System.out.println("Card Detect AutopayAmount = "+ AutopayAmount );
			System.out.println("Card Detect AutopayCounter = "+ AutopayCounter );
			


			this.TxnID = 			
				ResponseData[24]*256+
				ResponseData[25];

			System.out.println("Card Detect TxnID = "+ TxnID );

			this.OctopusCardKeyVersion = 			
				ResponseData[26];
			this.fRecovered = 			
				ResponseData[27];

			System.out.println("Card Detect Key Ver = "+ OctopusCardKeyVersion);
			System.out.println("Card Detect fRecovered = "+ fRecovered);

			
			// A high byte of 0x80 or more is a negative day count
			if (ResponseData[44] >= 0x80) {
				// This is a signed 16-bit day count: 0xFF, 0xF0 gives -16.
				BASE_DAY = (0x10000-
					(ResponseData[44]*256 + ResponseData[45]))*(-1);
			} else {
				BASE_DAY = ResponseData[44]*256+ResponseData[45];
			}

			System.out.println("Base Date = "+ BASE_DAY);

			int block_num, found_tr = 0, c;
			long tr_date = 0, lastTxnTime = 0;


			LastTxnSPID = 0;	
			LastTxnType = 0;
			LastTxnAmount = 0;
			LastTxnDt = 0;
			LastTxnExitStation = 0;

			// Keep the transaction block with the latest date
			for(block_num=1; block_num<=10; block_num++){
				System.out.println("Block num = "+block_num);
				tr_date = 0;
				tr_date += ResponseData[45+((block_num-1)*16)+5]*0x200000;
				tr_date += ResponseData[45+((block_num-1)*16)+6]*0x2000;
				tr_date += ResponseData[45+((block_num-1)*16)+7]*0x20;
				tr_date += ResponseData[45+((block_num-1)*16)+8]/8;
				
				//Checking the transaction in Block1 and validating the transaction date.
				if (block_num == 1) {				
					// Record 1 seeds the maximum, so it is always kept. With >=, a later record
					// with an equal time replaces an earlier one.
					lastTxnTime     = tr_date;
				}
				System.out.println("Transaction date = "+tr_date);
				if (tr_date >= lastTxnTime) {	
					for (c = 0; c < 16; c++)
	  					BlockData[c] = ResponseData[45+((block_num-1)*16)+c+1];
					System.out.println("BlockData[0] = "+BlockData[0]);
					System.out.println("BlockData[1] = "+BlockData[1]);
					System.out.println("BlockData[2] = "+BlockData[2]);
					System.out.println("BlockData[3] = "+BlockData[3]);
					System.out.println("BlockData[4] = "+BlockData[4]);
					System.out.println("BlockData[5] = "+BlockData[5]);
					System.out.println("BlockData[6] = "+BlockData[6]);
					System.out.println("BlockData[7] = "+BlockData[7]);
					System.out.println("BlockData[8] = "+BlockData[8]);
					System.out.println("BlockData[9] = "+BlockData[9]);
					System.out.println("BlockData[10] = "+BlockData[10]);
					System.out.println("BlockData[11] = "+BlockData[11]);
					System.out.println("BlockData[12] = "+BlockData[12]);
					System.out.println("BlockData[13] = "+BlockData[13]);
					System.out.println("BlockData[14] = "+BlockData[14]);
					System.out.println("BlockData[15] = "+BlockData[15]);
					lastTxnTime                     =    tr_date;
					found_tr	= 1;
				}

			}

			// The break makes this loop run at most once.
			while (found_tr == 1){
				LastTxnSPID = BlockData[0];
				// Here the type is the upper 7 bits of byte 1 and the amount is big-endian in
				// bytes 2..3. OctopusCSCReadLastTx reads the lower 7 bits and a little-endian
				// amount.
				LastTxnType = (short)((BlockData[1]&0xfe)/2);
				LastTxnAmount = BlockData[2]*256 + BlockData[3];
				// The record time counts seconds from BASE_DAY, so the day count is converted to
				// seconds and added.
				LastTxnDt = lastTxnTime + (BASE_DAY * 86400);

				// The exit station is taken only for SPID 1 and types 1, 20, 21 and 23; otherwise
				// it stays 0 from the reset above.
				if (LastTxnSPID == 1){
					switch(LastTxnType){
						case 1: 
						case 20: 
						case 21: 
						case 23: 
							LastTxnExitStation = BlockData[11];
							break;
						}
					}
				break;
			}

			System.out.println("LastTxnSPID = "+LastTxnSPID);
			System.out.println("LastTxnType = "+LastTxnType);
			System.out.println("LastTxnAmount = "+LastTxnAmount);
			System.out.println("LastTxnDt = "+LastTxnDt);
			System.out.println("LastTxnExitStation = "+LastTxnExitStation);

			System.out.println("End of Sub Com 2 CSC polling");

	}

	//CSC Read Privacy
		public void OctopusCSCReadPriv()
			throws ComIOException, ComTimeOutException, CscNoCscException, 
			CscBlockException, CscBlockedException, CscParmException, 
			CscReadException, CscRecoverException {
					Empid = 123456;
					HolderName = "Test Holder Name";
					Hkid = "Test HK id";
					Dob = 1000;
		}

	//CSC Read MTR Block
		public void OctopusCSCReadMTRBlock() throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
			// Reads block 0 with command 0x4C and unpacks the bonus and entitlement fields.
			// BlockData[0], [1] and [16] are set in the layout OctopusCSCWriteMTRBlock expects in
			// its fare argument.
			short Command[] = new short[2];
			short ResponseData[] = new short[0];

			long temp;
			long blockIndex;
			long lastByte;

			Command[0] = 0x4C; // command code for read CSC block
			Command[1] = 0;

			System.out.println("*******************************************MTR Block Data");
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
			
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			switch(ErrorCode){
				case 0x00:					// Success
					break;	

				case 0x03:					// parameter error
					throw new CscParmException();

				case 0x10:					// block not found
					throw new CscReadException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				case 0x14:					// No Card
					throw new CscNoCscException();

				case 0x18:					// Block Read Reason (Withdraw Payment fail or Limit Exceed)
					throw new CscBlockException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();

			}

			// This takes bits 11..2 of bytes 2..3, giving 0..1023: 0x12, 0x34 gives 0x234 / 4 =
			// 141.
			this.BONUS_PT_REMAIN = ((ResponseData[2] * 0x100 +
			    ResponseData[3] )&0xffc) / 0x4;
			this.BONUS_PT_DATE = (ResponseData[8] * 256 +
			    ResponseData[9]	)&0xfff;

			// These are the parts of bytes 2..3 outside the bonus bits: the high nibble of byte 2,
			// then bits 1 and 0 of byte 3.
			this.BlockData[0] = (short)((ResponseData[2]&0xf0)/0x10);
			this.BlockData[1] = (short)((ResponseData[3]&0x2)/0x2);
			this.BlockData[16] = (short)(ResponseData[3]&0x1);

			blockIndex = 1+0x0+0x2+0x2;
			temp = ResponseData[(int)blockIndex+1]*0x10000+
				ResponseData[(int)blockIndex+2]*0x100+
				ResponseData[(int)blockIndex+3];
			temp = temp * 0x100;								
			temp += ResponseData[(int)blockIndex+4];
			this.staffType = (short)(ResponseData[6]&0xf);
			System.out.println("first byte = "+ResponseData[6]);
			System.out.println("second byte = "+ResponseData[7]);
			System.out.println("third byte = "+ResponseData[8]);
			System.out.println("forth byte = "+ResponseData[9]);
			// This takes bits 15..4 of bytes 7..8: 0x12, 0x34 gives 0x123 = 291.
			this.entitleExpiryDate = ((ResponseData[7]*0x100 + ResponseData[8])&0xfff0L)/0x10;
			System.out.println("Last byte = "+ResponseData[17]);
			lastByte = ResponseData[17];
			// The extension bit counts only when the high nibble of byte 2 is non-zero; with it,
			// 291 becomes 4387.
			short bonusHigh = (short)(ResponseData[2]&0xf0);
			// Bit 5 of byte 17 extends the expiry date by 0x1000 days
			if((lastByte&0x20)>0 && bonusHigh>0) {
				System.out.println("********************* Entitle Expiry Date #1 set");
				this.entitleExpiryDate += 0x1000;
			} else {
				System.out.println("********************* Entitle Expiry Date #1 not set");
			}
			System.out.println("*******************************************Entitle Expiry Data = "+this.entitleExpiryDate);

			blockIndex = 1 + 0x10 + 0x10 + 0x10+0x10+0x1;

			temp = ResponseData[(int)blockIndex+1]*0x10000+
			    ResponseData[(int)blockIndex+2]*0x100+
			    ResponseData[(int)blockIndex+3];

		}

	//CSC Read Details
		public void OctopusCSCReadDets() throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
			// Reads block 0 with command 0x4C and decodes the 16-byte blocks at ResponseData[2],
			// [18], [34], [50] and [66]. The answer must hold at least 82 shorts, because the
			// array allocated here is replaced by the returned one.
			short Command[] = new short[2];
			short ResponseData[] = new short[82];
			long temp;
			
			Command[0] = 0x4C; // command code for read CSC block
			Command[1] = 0;	// relative block to read
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
			
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			switch(ErrorCode){
				case 0x00:					// Success
					break;	

				case 0x03:					// parameter error
					throw new CscParmException();

				case 0x10:					// block not found
					throw new CscReadException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				case 0x14:					// No Card
					throw new CscNoCscException();

				case 0x18:					// Block Read Reason (verify fail or moratorium)
					throw new CscBlockException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();

			}
			this.BlockData[0] = ResponseData[0+2];
			this.BlockData[1] = ResponseData[1+2];
			this.BlockData[2] = ResponseData[2+2];
			this.BlockData[3] = ResponseData[3+2];
			this.BlockData[4] = ResponseData[4+2];
			this.BlockData[5] = ResponseData[5+2];
			this.BlockData[6] = ResponseData[6+2];
			this.BlockData[7] = ResponseData[7+2];
			this.BlockData[8] = ResponseData[8+2];
			this.BlockData[9] = ResponseData[9+2];
			this.BlockData[10] = ResponseData[10+2];
			this.BlockData[11] = ResponseData[11+2];
			this.BlockData[12] = ResponseData[12+2];
			this.BlockData[13] = ResponseData[13+2];
			this.BlockData[14] = ResponseData[14+2];
			this.BlockData[15] = ResponseData[15+2];

			temp = (this.BlockData[4]*0x10000+
			    this.BlockData[5]*0x100+
			    this.BlockData[6])*0x100 + this.BlockData[7];
			// This keeps bits 27..24 of block bytes 4..7, that is, the low nibble of byte 4.
			this.StcCardType = (short)((temp & 0xf000000) / 0x1000000);
			System.out.println("********************* My Staff Type (Staff, Dependent) = "+this.StcCardType);	  
			// Holder name, first part
			this.BlockData[0] = ResponseData[18];
			this.BlockData[1] = ResponseData[19];
			this.BlockData[2] = ResponseData[20];
			this.BlockData[3] = ResponseData[21];
			this.BlockData[4] = ResponseData[22];
			this.BlockData[5] = ResponseData[23];
			this.BlockData[6] = ResponseData[24];
			this.BlockData[7] = ResponseData[25];
			this.BlockData[8] = ResponseData[26];
			this.BlockData[9] = ResponseData[27];
			this.BlockData[10] = ResponseData[28];
			this.BlockData[11] = ResponseData[29];
			this.BlockData[12] = ResponseData[30];
			this.BlockData[13] = ResponseData[31];
			this.BlockData[14] = ResponseData[32];
			this.BlockData[15] = ResponseData[33];
			this.HolderName = 
				"" + (char)BlockData[0] +(char)BlockData[1] +
				(char)BlockData[2] +(char)BlockData[3] +
				(char)BlockData[4] +(char)BlockData[5] +
				(char)BlockData[6] +(char)BlockData[7] +
				(char)BlockData[8] +(char)BlockData[9] +
				(char)BlockData[10] +(char)BlockData[11] +
				(char)BlockData[12] +(char)BlockData[13] +
				(char)BlockData[14] +(char)BlockData[15];

			this.BlockData[0] = ResponseData[34];
			this.BlockData[1] = ResponseData[35];
			this.BlockData[2] = ResponseData[36];
			this.BlockData[3] = ResponseData[37];
			this.BlockData[4] = ResponseData[38];
			this.BlockData[5] = ResponseData[39];
			this.BlockData[6] = ResponseData[40];
			this.BlockData[7] = ResponseData[41];
			this.BlockData[8] = ResponseData[42];
			this.BlockData[9] = ResponseData[43];
			this.BlockData[10] = ResponseData[44];
			this.BlockData[11] = ResponseData[45];
			this.BlockData[12] = ResponseData[46];
			this.BlockData[13] = ResponseData[47];
			this.BlockData[14] = ResponseData[48];
			this.BlockData[15] = ResponseData[49];

			// The name is 24 chars: all 16 of the first block and the first 8 of the next, each
			// byte becoming one char as it is.
			HolderName = HolderName +
				"" + (char)BlockData[0] +(char)BlockData[1] +
				(char)BlockData[2] +(char)BlockData[3] +
				(char)BlockData[4] +(char)BlockData[5] +
				(char)BlockData[6] +(char)BlockData[7];
			// Bytes 8..10 of this block form the 24-bit staff ID.
			System.out.println("HolderName after char = " + HolderName);
			// Staff ID
			Empid =   BlockData[8]*0x10000+BlockData[9]*0x100+BlockData[10];

			// Reset block data
			this.BlockData[0] = ResponseData[50];
			this.BlockData[1] = ResponseData[51];
			this.BlockData[2] = ResponseData[52];
			this.BlockData[3] = ResponseData[53];
			this.BlockData[4] = ResponseData[54];
			this.BlockData[5] = ResponseData[55];
			this.BlockData[6] = ResponseData[56];
			this.BlockData[7] = ResponseData[57];
			this.BlockData[8] = ResponseData[58];
			this.BlockData[9] = ResponseData[59];
			this.BlockData[10] = ResponseData[60];
			this.BlockData[11] = ResponseData[61];
			this.BlockData[12] = ResponseData[62];
			this.BlockData[13] = ResponseData[63];
			this.BlockData[14] = ResponseData[64];
			this.BlockData[15] = ResponseData[65];

			// HKID or Passport
			this.Hkid = 
				"" + (char)BlockData[0] +(char)BlockData[1] +
				(char)BlockData[2] +(char)BlockData[3] +
				(char)BlockData[4] +(char)BlockData[5] +
				(char)BlockData[6] +(char)BlockData[7] +
				(char)BlockData[8] +(char)BlockData[9] +
				(char)BlockData[10] +(char)BlockData[11] +
				(char)BlockData[12] +(char)BlockData[13] +
				(char)BlockData[14] +(char)BlockData[15];


			this.BlockData[0] = ResponseData[66];
			this.BlockData[1] = ResponseData[67];
			this.BlockData[2] = ResponseData[68];
			this.BlockData[3] = ResponseData[69];
			this.BlockData[4] = ResponseData[70];
			this.BlockData[5] = ResponseData[71];
			this.BlockData[6] = ResponseData[72];
			this.BlockData[7] = ResponseData[73];
			this.BlockData[8] = ResponseData[74];
			this.BlockData[9] = ResponseData[75];
			this.BlockData[10] = ResponseData[76];
			this.BlockData[11] = ResponseData[77];
			this.BlockData[12] = ResponseData[78];
			this.BlockData[13] = ResponseData[79];
			this.BlockData[14] = ResponseData[80];
			this.BlockData[15] = ResponseData[81];

			// BaseDate is signed 16-bit, so 0xFF, 0xF0 gives -16. The print below shows the raw
			// unsigned value.
			if (this.BlockData[10] >= 0x80) {
				this.BaseDate = (0x10000-
				(this.BlockData[10]*256 + this.BlockData[11]))*(-1);
			} else {
				this.BaseDate = this.BlockData[10]*256+this.BlockData[11];
			}


			System.out.println("********************* My BaseDate = "+	
						(BlockData[10] * 256 +BlockData[11]));			
			this.Dob = BlockData[8] * 256 +
				BlockData[9];

			System.out.println("********************* My Day of Birth = "+this.Dob);	  

			// Dob is stored as BaseDate minus the card field: base 100 with field 30 gives 70.
			this.Dob = this.BaseDate - this.Dob;

			temp = this.BlockData[1]*0x10000+
			    this.BlockData[2]*0x100 + this.BlockData[3];
			// This keeps the low nibble of byte 1 and all of byte 2 as 12 bits: 0x0A, 0xBC gives
			// 0xABC = 2748.
			this.conExpiryDate = (temp&0xfff00)/0x100;
			System.out.println("BlockData[15] = "+this.BlockData[15]);
			//bit 4 
			if((this.BlockData[15]&0x10)>0) {
				System.out.println("********************* Concession Expiry Date #1 set");	  
				// This adds a 13th bit, so 2748 becomes 6844.
				this.conExpiryDate += 0x1000;
			} else {
				System.out.println("********************* Concession Expiry Date #1 not set");	  
			}
			System.out.println("BlockData[1] = "+this.BlockData[1]);
			System.out.println("BlockData[2] = "+this.BlockData[2]);
			System.out.println("BlockData[3] = "+this.BlockData[3]);
			System.out.println("********************* My Concession Expiry Date = "+this.conExpiryDate);	  

			temp = this.BlockData[6]*0x100 + this.BlockData[7];
			short conType = (short)(temp&0xf);
			System.out.println("temp = "+Integer.toHexString((int)temp));
			System.out.println("BlockData[6] = "+Integer.toHexString(this.BlockData[6]));
			System.out.println("BlockData[7] = "+Integer.toHexString(this.BlockData[7]));
			System.out.println("********************* My Card Type (personal, anonymous = "+conType);	  

			// This keeps only the low nibble of byte 5.
			this.conFlag = (short)((this.BlockData[4]*256 +
			    this.BlockData[5] )&0xf);		
			System.out.println("********************* My Concession Flag = "+this.conFlag);
			System.out.println("After get DETAILS");

			System.out.println("Response code = "+ResponseCode);
			System.out.println("Error code = "+ErrorCode);

			System.out.println("Error code = "+ErrorCode);
			System.out.println("ResponseData[6] = "+ResponseData[6]);
			System.out.println("StcCardType = "+this.StcCardType);
			System.out.println("Employee ID = "+this.Empid);
			System.out.println("Day of Birth = "+this.Dob);
			 
			
		}

	//CSC Read Personal Block
		public void OctopusCSCReadPersonalBlock() throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
			// Reads block 3 with command 0x2A; data starts at ResponseData[6]. The physical ID is
			// printed before the error check, so bytes 2..5 are read even on error. BaseDate is
			// unsigned and Dob raw here, unlike in OctopusCSCReadDets.
			short Command[] = new short[2];
			short ResponseData[] = new short[0];
			
			System.out.println("Begin OctopusCSCReadPersonalBlock...");
			Command[0] = 0x2A; // command code for read CSC block
			Command[1] = 0x03;	// Personal data blk
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			System.out.println("ResponseCode = "+ResponseCode);
			System.out.println("ErrorCode = "+ErrorCode);

			System.out.println("Physical id = "+(ResponseData[2]*0x1000000+
				    ResponseData[3]*0x10000+ResponseData[4]*0x100+
				    ResponseData[5]));

			switch(ErrorCode){
				case 0x00:					// Success
					break;	

				case 0x03:					// parameter error
					throw new CscParmException();

				case 0x10:					// block not found
					throw new CscReadException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				case 0x14:					// No Card
					throw new CscNoCscException();

				case 0x18:					// Block Read Reason (verify fail or moratorium)
					throw new CscBlockException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();

			}
			this.BlockData[0] = ResponseData[0+6];
			this.BlockData[1] = ResponseData[1+6];
			this.BlockData[2] = ResponseData[2+6];
			this.BlockData[3] = ResponseData[3+6];
			this.BlockData[4] = ResponseData[4+6];
			this.BlockData[5] = ResponseData[5+6];
			this.BlockData[6] = ResponseData[6+6];
			this.BlockData[7] = ResponseData[7+6];
			this.BlockData[8] = ResponseData[8+6];
			this.BlockData[9] = ResponseData[9+6];
			this.BlockData[10] = ResponseData[10+6];
			this.BlockData[11] = ResponseData[11+6];
			this.BlockData[12] = ResponseData[12+6];
			this.BlockData[13] = ResponseData[13+6];
			this.BlockData[14] = ResponseData[14+6];
			this.BlockData[15] = ResponseData[15+6];

			this.BaseDate = BlockData[10] * 256 +
				BlockData[11];

			this.Dob = BlockData[8] * 256 +
				BlockData[9];

			System.out.println("Block[8] = "+BlockData[8]);
			System.out.println("Block[9] = "+BlockData[9]);

			System.out.println("Block[10] = "+BlockData[10]);
			System.out.println("Block[11] = "+BlockData[11]);

			System.out.println("End OctopusCSCReadPersonalBlock...");
		}

	//CSC Read Card Block
		public void OctopusCSCReadCardBlock() throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
			short Command[] = new short[2];
			short ResponseData[] = new short[0];

			System.out.println("Begin OctopusCSCReadCardBlock...");
			Command[0] = 0x2A; // command code for read CSC block
			Command[1] = 0x01;	// Card Data Block
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			switch(ErrorCode){
				case 0x00:					// Success
					break;	

				case 0x03:					// parameter error
					throw new CscParmException();

				case 0x10:					// block not found
					throw new CscReadException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				case 0x14:					// No Card
					throw new CscNoCscException();

				case 0x18:					// Block Read Reason (verify fail or moratorium)
					throw new CscBlockException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();

			}
			System.out.println("End OctopusCSCReadCardBlock...");
			
		}

	//CSC Read Last Transaction
		public void OctopusCSCReadLastTx() throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
			// Reads transaction blocks 5..14, one command each, and keeps the one with the latest
			// time. Any listed error aborts the whole scan with the fields left at the zeros set
			// here. Codes not in the switch are parsed like success.
			short Command[] = new short[2];
			short ResponseData[] = new short[0];
			short pos;
			short found = 0;
			long lastTxnTime = 0;

			LastTxnSPID = 0;	
			LastTxnType = 0;
			LastTxnAmount = 0;
			LastTxnDt = 0;
			LastTxnExitStation = 0;

			Command[0] = 0x2A; // command code for read CSC block
			for(pos=5; pos<=14; pos++){	
				Command[1] = pos;
				try {
					ResponseData = sendCommandData(Command);
				} catch (ComTimeOutException cte) {
					throw cte;
				} catch (ComIOException ioe) {
					throw ioe;
				}
		
				// Response code and errorcode
				ResponseCode = ResponseData[0];
				ErrorCode = ResponseData[1];

				switch(ErrorCode){
					case 0x00:					// Success 
						break;	

					case 0x03:					// parameter error
						throw new CscParmException();

					case 0x10:					// block not found
						throw new CscReadException();

					case 0x13:					// card is blocked
						throw new CscBlockedException();

					case 0x14:					// No Card
						throw new CscNoCscException();

					case 0x18:					// Block Read Reason (verify fail or moratorium)
						throw new CscBlockException();

					case 0x23:					// card found and need recover
						throw new CscRecoverException();

				}

				// Keep the block with the latest transaction date (bytes 4..7, as in the sc2 detect)
				long txnTime = ResponseData[2+4]*0x200000L + ResponseData[2+5]*0x2000
					+ ResponseData[2+6]*0x20 + ResponseData[2+7]/8;
				// With >=, the later block wins a tie, and a block whose time is 0 still counts as
				// found.
				if (txnTime >= lastTxnTime) {
					for (int c = 0; c < 16; c++)
						BlockData[c] = ResponseData[2+c];
					lastTxnTime = txnTime;
					found = 1;
				}

				System.out.println("In last tx : Marker 1");

			}

			if(found == 1){	
				LastTxnSPID = BlockData[0];
				LastTxnType = (short)((BlockData[1]&0x7f));
				LastTxnAmount = (BlockData[3]*256 + BlockData[2]);
				// LastTxnDt is the raw record time, without the BASE_DAY offset that the sc2
				// detect adds.
				LastTxnDt = lastTxnTime;

				if (LastTxnSPID == 1)
					switch(LastTxnType){
						case 1: 
						case 20: 
						case 21: 
						case 23: 
							LastTxnExitStation = BlockData[11];
							break;
					}
			}

		}

	//CSC Write MTR block
		public void OctopusCSCWriteMTRBlock(int totamount, int purchase, short fare[]) throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscWriteException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
			// Writes block 0 back with the bonus value (totamount - purchase) × 4 in bits 11..2 of
			// bytes 2..3. The difference must be 0..1023 so the value stays clear of the
			// neighbouring bits. fare needs at least 17 entries: [0] fills the high nibble of byte
			// 2, [1] and [16] fill bits 1 and 0 of byte 3, and [2..15] become bytes 4..17 as they
			// are.
			short Command[] = new short[18];
			short ResponseData[] = new short[0];
			int pval = ((totamount - purchase)*4);

			Command[0] = 0x4E; // command code for write CSC block
			Command[1] = 0x0;

			Command[2] = (short)(pval/256 + fare[0] * 16);
			// Example: totamount 150 and purchase 9 give pval 564 = 0x234. With fare[0] 1, fare[1]
			// 1 and fare[16] 0, the bytes are 0x12 and 0x36.
			Command[3] = (short)(pval%256 + fare[1] * 2 + fare[16]);
			
			Command[4] = fare[2];
			Command[5] = fare[3];
			Command[6] = fare[4];
			Command[7] = fare[5];
			Command[8] = fare[6];
			Command[9] = fare[7];
			Command[10] = fare[8];
			Command[11] = fare[9];
			Command[12] = fare[10];
			Command[13] = fare[11];
			Command[14] = fare[12];
			Command[15] = fare[13];
			Command[16] = fare[14];
			Command[17] = fare[15];

			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			// Codes not listed here, such as 0x10, fall through like success.
			switch(ErrorCode){
				case 0x00:					// Success
					break;	

				case 0x03:					// parameter error
					throw new CscParmException();

				case 0x11:					// write fail
					throw new CscWriteException();

				case 0x13:					// card is blocked 
					throw new CscBlockedException();

				case 0x14:					// No Card
					throw new CscNoCscException();

				case 0x18:					// Block Read Reason (verify fail or moratorium)
					throw new CscBlockException();

				case 0x23:					// card found and need recover
					throw new CscRecoverException();

			}

		}

	//CSC Deduct
		public void OctopusCSCDeduct(long amount, short product) throws  CscWriteException, CscNoCscException, CscNoFundException, CscBlockedException, CscParmException, ComTimeOutException, ComIOException, CscReadException, IncompleteException {
			// Deducts amount, in 10-cent units, with transaction type 0x07. It relies on a prior
			// detect: PurseValueIn10Cents uses that detect's NegativeValueLimit, and an autopay
			// copies its AutopayAmount.
			short[] Command;
			short ResponseData[] = new short[0];
			int is = 0;
			long ctime;

			//Note: TxnAmount is in $
			this.TxnAmount = (double)amount / 10;
			this.TxnProduct = product;

			TxnDateTime = new Date();
			ctime = (TxnDateTime.getTime() - new java.util.Date(100, 0, 1).getTime())/1000;
			// A clock set before the epoch sends 0 rather than a negative count.
			if (ctime < 0) ctime = 0;

			Command = new short[11];		//11 byte of data for deduct command
			Command[0] = 0x22;				// DEDUCT AMOUNT
			Command[1] = 0x01;

			// Transaction type, 0x07 = PURCHASE
			this.TxnType = 0x07;
			Command[2] = this.TxnType;


			// Amount to Deduct
			Command[3] = (short)(amount/256);
			// The amount is big-endian in two bytes, so it must be 0..65535.
			Command[4] = (short)(amount%256);

			// Seconds since 1/1/2000 00:00
			Command[8] = (short)(ctime % 256);

			Command[7] = (short)((ctime/256)%256);
			Command[6] = (short)((ctime/256/256)%256);
			// The seconds fill bytes 5..8 big-endian: 0x12345678 gives 12 34 56 78.
			Command[5] = (short)((ctime/256/256/256)%256);

			Command[9] = 0x00;
			Command[10] = 0x00;
			    
			// Send the Command
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			// Error cases
			switch(ErrorCode){
				case 0x10:					// block not found
					throw new CscReadException();

				case 0x11:					// write fail
					throw new CscWriteException();

				case 0x13:					// card is blocked
					throw new CscBlockedException();

				case 0x14:					// No card
					throw new CscNoCscException();

				case 0x30:					// insufficient fund
					throw new CscNoFundException();

				case 0x00:			// Successful txn
					break;

				default:
					throw new CscParmException("ErrorCode=" + ErrorCode);
			}

			// Successful txn
			TxnID = 	
						ResponseData[2]*256+
						ResponseData[3];

			// get rv, autopay
			RemainingValueIn10Cents = 	
						ResponseData[4]*256+
						ResponseData[5];
			this.PurseValueIn10Cents = this.RemainingValueIn10Cents - this.NegativeValueLimit * 10;
						
			TxnAutopayFlag = ResponseData[6];
			UDSN = ResponseData[7]*256+ResponseData[8];

			is = 0;

			// After an autopay the response carries that 32-byte record at offset 14, with the
			// add-value record right after it, so is shifts the later reads by 32. The response
			// must reach index 34 without an autopay and index 66 with one.
			if (TxnAutopayFlag == 1) {// auto pay
				    TxnAutopayAmount =     AutopayAmount ;
					// AV type of last auto pay
					AutoPay_LastAVType = 		
						(ResponseData[14+is+16]&0xe0)/32;
					// AV accum of last auto pay
					AutoPay_LastAVAccum = (ResponseData[14+is+16] & 0x1e) / 2;
					// Date of last auto pay
					AutoPay_LastJulianDay = (ResponseData[14+is+16]*256 + ResponseData[14+is+17]) & 0x1FF;
					// Machine of last auto pay
					AutoPay_LastAVMachine = ResponseData[14+is+18]*65536+ResponseData[14+is+19]*256+
						ResponseData[14+is+20];
					// UDSN of last autopay
					AutoPay_UDSN = ResponseData[14+is+2]*256+ResponseData[14+is+3];
					// Txn id of last autopay
					AutoPay_TXNID = ResponseData[14+is+22]*256+ResponseData[14+is+23];
					// Remaining value of card at the time of last auto pay (10 cents format)
					AutoPay_RV = (ResponseData[14+is+26]*256+ResponseData[14+is+27]);
					// The add value record follows the autopay record
					is = 32;
			}
			else TxnAutopayAmount = 0;

			// last add value type and av accum
			this.LastAVType = 		
				(ResponseData[14+is+16]&0xe0)/32;
			this.LastAVAccum = (ResponseData[14+is+16] & 0x1E) / 2;
			// Julian day of last add value
			LastJulianDay = (ResponseData[14+is+16]*256 + ResponseData[14+is+17]) & 0x1FF;
			// last add value machine
			this.LastAVMachine = ResponseData[14+is+18]*65536+ResponseData[14+is+19]*256+
				ResponseData[14+is+20];

	}

	//Reset
		public void OctopusReset() throws  ComIOException, ComTimeOutException {
			short Command[] = new short[2];
			short ResponseData[] = new short[0];

			Command[0] = 0x14;  //command code for reset
			Command[1] = 0;		//relative application ID

			// Send the Command
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];
		}

	//Octopus Version
		public void OctopusVersion() throws  ComIOException, ComTimeOutException {
			// A 15-byte command with only the first two bytes set; the rest go as zeros. On
			// success, five big-endian 32-bit versions start at ResponseData[16]. The upload
			// methods compare against these, so call this first. On error the fields keep their
			// old values.
			short Command[] = new short[15];
			short ResponseData[] = new short[0];

			Command[0] = 0x46; 
			Command[1] = 0x00;

			// Send the Command
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			if (ErrorCode == 0x00)
			{
				this.KeyVersion =			
					(ResponseData[0+16])*16777216+
					(ResponseData[1+16])*65536+
					(ResponseData[2+16])*256+
					(ResponseData[3+16]);
				this.EODVersion =			
					(ResponseData[4+16])*16777216+
					(ResponseData[5+16])*65536+
					(ResponseData[6+16])*256+
					(ResponseData[7+16]);
				this.BlackListVersion =			
					(ResponseData[8+16])*16777216+
					(ResponseData[9+16])*65536+
					(ResponseData[10+16])*256+
					(ResponseData[11+16]);
				this.FirmwareVersion =			
					(ResponseData[12+16])*16777216+
					(ResponseData[13+16])*65536+
					(ResponseData[14+16])*256+
					(ResponseData[15+16]);
				this.CCHVersion =			
					(ResponseData[16+16])*16777216+
					(ResponseData[17+16])*65536+
					(ResponseData[18+16])*256+
					(ResponseData[19+16]);
			}
				
		}

	//Octopus AR
		public void OctopusAR() throws  ComTimeOutException, ComIOException {
			// On success the counters and totals come from fixed offsets; on error they keep their
			// previous values.
			short Command[] = new short[2];
			short ResponseData[] = new short[0];

			TxnDateTime = new Date();

			Command[0] = 0x12;
			Command[1] = 0x00;

			// Send the Command
			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];

			if (ErrorCode == 0x00)
			{
				this.ARSNumber =			
					(ResponseData[7])*256+
					(ResponseData[8]);
				this.NumAutopay =			
					(ResponseData[23])*256+
					(ResponseData[24]);
				this.NumFareDeduct =			
					(ResponseData[17])*256+
					(ResponseData[18]);
				this.ValAutopay =			
					(ResponseData[43])*16777216+
					(ResponseData[44])*65536+
					(ResponseData[45])*256+
					(ResponseData[46]);
				this.ValFareDeduct =			
					(ResponseData[31])*16777216+
					(ResponseData[32])*65536+
					(ResponseData[33])*256+
					(ResponseData[34]);
			}
				
		}

	//Octopus BlackList
		public void OctopusBlackList(String fp, UpdateEOD s)  throws  ComTimeOutException, ComIOException, MalformedURLException, IOException {
			// Fetches the blacklist file from fp and streams it to the reader in numbered packets.
			// Nothing is sent if the magic isn't "BLKL" or if the version equals BlackListVersion.
			// Each packet's answer overwrites ResponseCode and ErrorCode, so only the last one's
			// remain.
			InputStream httpin;
			int tcnt = 0;
			short bytew=0;
			long dtcnt = 0;
			long  num = 0;
			long ver = 0;
			long totsize = 0;
			String id="";
			short rcbytes[] = new short[4];
			short rtbytes[] = new short[4];
			short rvbytes[] = new short[4];
			short ResponseData[] = new short[0];
			
			try {
				URL u = new URL(fp);	    
				httpin = u.openStream();
			} catch (MalformedURLException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}

			try {
				for (tcnt=0; tcnt<4; tcnt++)		//BLKL
				      id = id+(char)httpin.read();
				if (!id.equals("BLKL")){
					s.displayprogress = ("Invalid Blacklist File Format");
					s.repaint();
					httpin.close();
					return;
				}
				for (tcnt=0; tcnt<2; tcnt++) // Skipped 0x0000
					httpin.read();
				for (tcnt=0; tcnt<4; tcnt++) // Skipped
					httpin.read();
				rvbytes[0] = (short)httpin.read();
				rvbytes[1] = (short)httpin.read();
				rvbytes[2] = (short)httpin.read();
				rvbytes[3] = (short)httpin.read();
				// These are file bytes 10..13, big-endian; the version is also stamped into every
				// packet.
				ver = rvbytes[0]*16777216+rvbytes[1]*65536
					+rvbytes[2]*256+rvbytes[3];
				if (this.BlackListVersion == ver)
				{
					s.displayprogress = ("Same BlackList File Version : "+ver);
					s.repaint();
					httpin.close();
					return;
				}
				for (tcnt=0; tcnt<4; tcnt++) // Skipped
					httpin.read();
				rtbytes[0] = (short)httpin.read();
				rtbytes[1] = (short)httpin.read();
				rtbytes[2] = (short)httpin.read();
				rtbytes[3] = (short)httpin.read();
				// Bytes 18..21 give the file size; bytes 58..61 then give the offset where the
				// data starts.
				totsize = rtbytes[0]*16777216+rtbytes[1]*65536
					+rtbytes[2]*256+rtbytes[3];
				for (tcnt=0; tcnt<36; tcnt++) // Skipped Reserved 0s.
					httpin.read();
				rcbytes[0] = (short)httpin.read();
				rcbytes[1] = (short)httpin.read();
				rcbytes[2] = (short)httpin.read();
				rcbytes[3] = (short)httpin.read();
				num = rcbytes[0]*16777216+rcbytes[1]*65536
					+rcbytes[2]*256+rcbytes[3];
				totsize = totsize - num;
				// 62 header bytes have been read by now, so num - 62 more bytes reach the data
				// start. totsize now holds the data length.
				for (tcnt=0; tcnt<num-62; tcnt++) // Skipped: To the specific start position
					httpin.read();
				// totsize 400 gives num 3 and dtcnt 16. Packets 0 and 1 carry 192 bytes, packet 2
				// carries 16, and packet 3 carries none and marks the end. A remainder of 0 leaves
				// packet num-1 empty as well.
				num = (int)(totsize / 192)+1;
				dtcnt = (int)(totsize % 192);
				// This is a one-byte look-ahead: each byte written is the one already read, and
				// the next is read behind it.
				bytew = (short)httpin.read();
				for (tcnt=0; tcnt<=num; tcnt++)
				{
					short rd[];
					if (tcnt < num-1) // 192 byte of data + 10 head data
					{
						rd = new short[192+10];
					}
					else if (tcnt == num-1) // Remains byte + 10  head data of last packet
					{
					    rd = new short[(int)(dtcnt+10)];
					} else {
					    rd = new short[10];
					}
					rd[0] = 0x34;
					// Header: sequence in bytes 1..2, its 16-bit complement in 3..4, data length
					// in 5, version in 6..9. Packet 1 gets 00 01 FF FE.
					rd[1] = (short)(tcnt/256);
					rd[2] = (short)(tcnt%256);
					rd[3] = (short)((65535-tcnt)/256);
					rd[4] = (short)((65535-tcnt)%256);
					if (tcnt == num) rd[5] = 0;
					else rd[5] = (short)(rd.length-10);
					rd[6] = rvbytes[0];
					rd[7] = rvbytes[1];
					rd[8] = rvbytes[2];
					rd[9] = rvbytes[3];
					for (int g=0; g<rd.length-10; g++)
					{
						rd[10+g] = bytew;
						bytew = (short)httpin.read();
					}
					try {
						ResponseData = sendCommandData(rd);
						s.displaytitle = ("Upload BlackList Ver : "+ver);
						s.displayprogress = ("Record Count "+tcnt+"/"+num);
						s.repaint();
					} catch (ComTimeOutException cte) {
						throw cte;
					} catch (ComIOException ioe) {
						throw ioe;
					}
					// Response code and errorcode
					ResponseCode = ResponseData[0];
					ErrorCode = ResponseData[1];
				}
				httpin.close();
			} catch (IOException e) {
				// a read error ends the upload, and the caller is told of it
				httpin.close();
				throw e;
			}
		}

	//Octopus EOD
		public void OctopusEOD(String fp, UpdateEOD s)  throws  ComTimeOutException, ComIOException, MalformedURLException, IOException {
			// Sends the whole EOD payload as one command, 0x0C. The stream is closed before
			// sending. Nothing is sent if the magic isn't "EODF" or if the version equals
			// EODVersion.
			InputStream httpin;
			int tcnt = 0;
			long num = 0;
			long ver = 0;
			String id="";
			short rcbytes[] = new short[4];
			short rvbytes[] = new short[4];
			short ResponseData[] = new short[0];
			short bytew;
			
			try {
				URL u = new URL(fp);	    
				httpin = u.openStream();
			} catch (MalformedURLException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}

		try {

			for (tcnt=0; tcnt<4; tcnt++) // "EODF"
				id = id+(char)httpin.read();
			for (tcnt=0; tcnt<2; tcnt++) // Skipped 0x0000
				httpin.read();
			for (tcnt=0; tcnt<4; tcnt++) // Skipped
				httpin.read();
			if (!id.equals("EODF")){
				s.displayprogress = ("Invalid EOD File Format");
				s.repaint();
				httpin.close();
				return;
			}
			rvbytes[0] = (short)httpin.read();
			rvbytes[1] = (short)httpin.read();
			rvbytes[2] = (short)httpin.read();
			rvbytes[3] = (short)httpin.read();
			ver = rvbytes[0]*16777216+rvbytes[1]*65536
				+rvbytes[2]*256+rvbytes[3];
			if (this.EODVersion == ver)
			{
				s.displayprogress = ("Same EOD File Version : "+ver);
				s.repaint();
				httpin.close();
				return;
			}
			for (tcnt=0; tcnt<4; tcnt++) // Skipped
				httpin.read();
			rcbytes[0] = (short)httpin.read();
			rcbytes[1] = (short)httpin.read();
			rcbytes[2] = (short)httpin.read();
			rcbytes[3] = (short)httpin.read();
			num = rcbytes[0]*16777216+rcbytes[1]*65536
				+rcbytes[2]*256+rcbytes[3];
			// The size field counts the 22 header bytes read so far, so a size of 122 leaves 100
			// payload bytes and a 101-byte command.
			num = num - 4 - 18;
			short rd[] = new short[(int)(num+1)];
			rd[0] = 0x0C;

			bytew = (short)httpin.read();
			for (int g=1; g<=num; g++)
			{
			      rd[g] = bytew;
			      bytew = (short)httpin.read();
			}
			try {
				httpin.close();
			} catch (IOException e) {
				// close errors are ignored
			}
			try {
				ResponseData = sendCommandData(rd);
				s.displaytitle = ("Upload EOD Ver : "+ver);
				s.displayprogress = ("1 Record Done");
				s.repaint();
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];
			} catch (IOException e) {
				// a read error ends the upload, and the caller is told of it
				httpin.close();
				throw e;
			}
		}

	//Octopus Firmware
		public void OctopusFirmware(String fp, UpdateEOD s)  throws  ComTimeOutException, ComIOException, MalformedURLException, IOException {
			// Uploads only when the file version is strictly greater than FirmwareVersion, so
			// FirmwareVersion must first be refreshed by OctopusVersion or OctopusCSCChkDevice.
			InputStream httpin;
			int tcnt = 0;
			long  num = 0;
			String id="";
			short rcbytes[] = new short[2];
			short rvbytes[] = new short[4];
			short ResponseData[] = new short[0];
			int i = 0;
			int total, remain, len;

			try {
				URL u = new URL(fp);	    
				httpin = u.openStream();
			} catch (MalformedURLException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}

			// Every record goes out as the full 220 shorts. The layout is: command byte, version
			// in 1..4, sequence in 5..6, remaining count in 7..8, length in 9, and up to 210 data
			// bytes from index 10. Bytes past a short record keep the previous record's data.
			short rd[] = new short[220];

			rd[0] = 0xA;

		try {

			for (tcnt=0; tcnt<8; tcnt++)		//FIRMWARE
				id = id+(char)httpin.read();
			if (!id.equals("FIRMWARE")){
				s.displayprogress = ("Invalid Firmware File Format");
				s.repaint();
				httpin.close();
				return;
			}
			//Get 4 bytes of File Version
			rvbytes[0] = (short)httpin.read();
			rvbytes[1] = (short)httpin.read();
			rvbytes[2] = (short)httpin.read();
			rvbytes[3] = (short)httpin.read();
			rd[1] = rvbytes[0];
			rd[2] = rvbytes[1];
			rd[3] = rvbytes[2];
			rd[4] = rvbytes[3];
			
			num = rvbytes[0]*16777216+rvbytes[1]*65536
				+rvbytes[2]*256+rvbytes[3];
			if (this.FirmwareVersion == num)
			{
				s.displayprogress = ("Same Firmware File Version : "+num);
				s.repaint();
				httpin.close();
				return;
			}
			else if (this.FirmwareVersion > num)
			{
				s.displayprogress = ("Existing Firmware Version (" + this.FirmwareVersion + ") is higher (version no.: "+num+") and uploading is not done.");
				s.repaint();
				httpin.close();
				return;
			}

			//Get 2 bytes of Number of Record
			rcbytes[0] = (short)httpin.read();
			rcbytes[1] = (short)httpin.read();
			rd[5] = rcbytes[0];
			rd[6] = rcbytes[1];
			total = rd[5]*256
				+rd[6];
			remain = total;

			//Skip 2 bytes 00 00
			httpin.read();
			httpin.read();

			while (remain > 0)
			{	
				i++;
				// rd[5..6] first hold the file's total, then the 1-based sequence. With total 3,
				// sequence 1 sends remaining 2 and sequence 3 sends 0, which ends the loop. A
				// total of 0 sends nothing.
				rd[5] = (short)(i/256);
				rd[6] = (short)(i%256);

				remain = total - i;
				rd[7] = (short)(remain / 256);
				rd[8] = (short)(remain % 256);
				
				httpin.read(); //Skip Reserved
				httpin.read(); //Skip Reserved
				httpin.read(); //Skip Reserved
				httpin.read(); //Skip Reserved

				//Get 2 bytes of record length
				rcbytes[0] = (short)httpin.read();
				rcbytes[1] = (short)httpin.read();
				len = rcbytes[0]*256
				+rcbytes[1];

				// Only the low byte of the length is sent.
				rd[9] = rcbytes[1];

				for (int m=0; m<len && m<210; m++)
				{
				      rd[10+m] = (short)httpin.read();
				}
						
				try {
					
					ResponseData = sendCommandData(rd);
					s.displaytitle = ("Upload Firmware Ver : "+num + "Existing ver: "+FirmwareVersion);
					s.displayprogress = ("Record Count "+i+"/"+total);
					s.repaint();
				} catch (ComTimeOutException cte) {
					throw cte;
				} catch (ComIOException ioe) {
					throw ioe;
				}
				// Response code and errorcode
				ResponseCode = ResponseData[0];
				ErrorCode = ResponseData[1];
			}

			httpin.close();
			} catch (IOException e) {
				// a read error ends the upload, and the caller is told of it
				httpin.close();
				throw e;
			}
		}

	//Octopus CCH
		public void OctopusCCH(String fp, UpdateEOD s)  throws  ComTimeOutException, ComIOException, MalformedURLException, IOException {
			// Sends each key record as command 0x08 followed by its data. Nothing is sent if the
			// magic isn't "KEEPALIV" or if the version equals CCHVersion.
			InputStream httpin;
			int tcnt = 0;
			long  num = 0;
			long ver = 0;
			String id="";
			short rcbytes[] = new short[2];
			short rvbytes[] = new short[4];
			short rdlen[] = new short[2];
			short ResponseData[] = new short[0];

			try {
				URL u = new URL(fp);	    
				httpin = u.openStream();
			} catch (MalformedURLException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			}

		try {

			for (tcnt=0; tcnt<8; tcnt++)		//KEEPALIV
				id = id+(char)httpin.read();
			if (!id.equals("KEEPALIV")){
				s.displayprogress = ("Invalid Key File Format");
				s.repaint();
				httpin.close();
				return;
			}
			rvbytes[0] = (short)httpin.read();
			rvbytes[1] = (short)httpin.read();
			rvbytes[2] = (short)httpin.read();
			rvbytes[3] = (short)httpin.read();
			ver = rvbytes[0]*16777216+rvbytes[1]*65536
				+rvbytes[2]*256+rvbytes[3];
			if (this.CCHVersion == ver)
			{
				s.displayprogress = ("Same CCH File Version : "+ver);
				s.repaint();
				httpin.close();
				return;
			}
			rcbytes[0] = (short)httpin.read();
			rcbytes[1] = (short)httpin.read();
			num = rcbytes[0]*256+rcbytes[1];
			for (tcnt=0; tcnt<2; tcnt++) // Skip 0x0000
				httpin.read();
			for (int i=0; i<num; i++)
			{
				for (tcnt=0; tcnt<4; tcnt++) // Skip Key Type
					httpin.read();
				rdlen[0] = (short)httpin.read();
				rdlen[1] = (short)httpin.read();
				short rd[] = new short[rdlen[0]*256+rdlen[1]+1];
				rd[0] = 0x08;
				// At most 192 data bytes are read; a longer length still sizes the command, so its
				// tail stays zero.
				for (int g=0; g<rd.length-1 && g<192; g++)
				{
				      rd[1+g] = (short)httpin.read();
				}
				try {
					ResponseData = sendCommandData(rd);
					s.displaytitle = ("Upload CCH Ver : "+ver);
					s.displayprogress = ("Record Count "+(i+1)+"/"+num);
					s.repaint();
				} catch (ComTimeOutException cte) {
					throw cte;
				} catch (ComIOException ioe) {
					throw ioe;
				}
				// Response code and errorcode
				ResponseCode = ResponseData[0];
				ErrorCode = ResponseData[1];
			}
			httpin.close();
			} catch (IOException e) {
				// a read error ends the upload, and the caller is told of it
				httpin.close();
				throw e;
			}

		}

	//Octopus Release
		public void OctopusCSCRelease() throws  ComIOException, ComTimeOutException {
			short Command[] = new short[2];
			short ResponseData[] = new short[0];

			Command[0] = 0x30;  //command code for putting card in idle status
			Command[1] = 0;		//relative application ID

			// Send the Command

			try {
				ResponseData = sendCommandData(Command);
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
	
			// Response code and errorcode
			ResponseCode = ResponseData[0];
			ErrorCode = ResponseData[1];
		}


	/*
	Procedural Functions
	Not accessible from other class or during main loop
	*/
	
	/*
	wait validation of response	Packet
	*/
		private short[] waitResponseData() throws ComTimeOutException, ComIOException {
			// Reads one response frame: a 5-byte header whose byte 3 is the payload length, the
			// payload, then checksum and postamble. Each attempt ends by sending ACK for a good
			// frame, or NAK for a bad or timed-out one. After three failed attempts it throws
			// ComTimeOutException; a ComIOException is never retried.
			int Packetok = 0;		//0 -> No Good, 1 -> Good
			short RxBuffer[] = new short[1000];
			short RespData[] = new short[0];
			short Ack[] = new short[0];
			short dataCheckSum;
			short Csum = 0x0;
			short dataLen = 0;
			int dataIndex = 0;
			short Retry = 3;

			while((Packetok == 0) && (Retry > 0)){
				try {
				
				// Read the packet header with the data length
				dataLen = ComDriver.readData(5,ICTimeOut)[3];

				// Read data with time out
				RxBuffer = ComDriver.readData(dataLen,ICTimeOut);

				// Check sum
				Csum = 0x0;
				
				// The payload is summed mod 256 and negated like the sender's checksum, so payload
				// 0x14, 0x00 sums to 20 and expects 236.
				for (dataIndex = 0 ;dataIndex < dataLen ;dataIndex++)
				{
					Csum += RxBuffer[dataIndex];
					if (Csum > 255) {
						Csum = (short)(Csum%256);
					}
				}
				
				// Get the test check sum value
				if(Csum > 0){
					Csum = (short)(256 - Csum);
				}

				// Compare received check sum
				dataCheckSum = ComDriver.readData(2,ICTimeOut)[0];
				if (Csum == dataCheckSum) {
					Packetok = 1;
				} else {
					Packetok = 0;
				}					
				} catch (ComTimeOutException cte) {
					Packetok = 0;
				} catch (ComIOException ioe) {
					throw ioe;
				}
				// Determine the acknowledgement packet
				if (Packetok == 1) {
					
					// The payload is copied only for a good frame, so a NAKed attempt never
					// reaches the returned array.
					RespData = new short[dataLen];
					for(dataIndex=0;dataIndex<dataLen;dataIndex++){
						RespData[dataIndex] = RxBuffer[dataIndex];
					}
					Ack = ACK;
				} else {
					Ack = NAK;
				}

				// Send out acknowledgement packet
				ComDriver.clearInputBuffer();
				try {
					ComDriver.writeData(Ack);
				} catch (ComIOException ioe) {
					throw ioe;
				}
				Retry--;
			}
		
			if (Packetok == 0) {
				throw new ComTimeOutException("Packet timeout/invalid!");
			} 
			return RespData;
		}

	/*	Send a data packet
		Input: An array of short (byte) to be sent
		Output:None
		Throws Exception in comm fail
		*/

		private void sendPacket(short[] Packet) throws ComTimeOutException, ComIOException{
			// Sends a frame and expects the reader to answer with exactly the six ACK bytes. A
			// mismatching reply is retried, up to three sends in all. A timeout while reading the
			// ack is rethrown at once without a retry.
			int Packetok = 0;
			short Ack[] = new short[ACK.length];
			int idx = 0;
			short waitTimes = 3;		//Retry for 3times

			// The input buffer is cleared before each send so leftover bytes from an earlier
			// exchange are not read as this frame's ack.
			while((Packetok == 0) && (waitTimes > 0)){
				// Clear the input buffer
				ComDriver.clearInputBuffer();

				// Send the Packet
				try{
					ComDriver.writeData(Packet);
				}catch(ComIOException ioe){
					throw ioe;
				}	
								
				
				// Read the status return from th CSC
				try {
					
					Ack = ComDriver.readData(ACK.length,ICTimeOut);
					//Determine the response

					// Everything is good!!
					Packetok = 1;
					for(idx=0;idx<ACK.length;idx++){
						if(Ack[idx] != ACK[idx]){					
							Packetok = 0;				// any diff case will end up with err
						}
					}
				} catch (ComTimeOutException cte) {
					throw cte;
				} catch (ComIOException ioe) {
					throw ioe;
				}
				waitTimes--;
			}
			if(Packetok == 0){
					//Not good... throw an exception
					throw new ComIOException("NAK received/timeout");
			}
		}

	/*
		Send Command Data
		Takes in an array of short (byte)
		Then wrap it in the packet and fingers crossed...
	*/
		private short[] sendCommandData(short[] Command) throws ComTimeOutException, ComIOException {
			// Wraps Command in a frame, sends it, waits for the reader's ack, then reads its
			// response frame. Every caller treats element 0 of the returned payload as the
			// response code and element 1 as the error code. Any comm failure propagates, so a
			// returned array has always passed the response checksum.
			short CmdPkt[] = new short[1000];
			short ResponseData[] = new short[0];
			short idx;
			short recSum=0x0000;

			// Wrapper = Preamble = 0x00
			//           Start of packet = [ 0x00 0xff]
			//           Packet length = command data length (L)
			//           Packet length check sum = Checksum([L])
			//           Packet Data (L bytes)
			//           Check Sum = Checksum(Packet data)
			//	    Postamble = 0x00
			
			CommandLength = (short)Command.length;
			PacketLength  = (short)(5+CommandLength+2);	//5bytes for wrapper, 2 bytes for checksum + Postamble
			// The length byte and its check byte sum to 0 mod 256. For a 2-byte command the length
			// is 2 and the check byte is 254 (0xFE).
			LengthCheckSum = (short)(256 - CommandLength);

			CmdPkt = new short[PacketLength];

			CmdPkt[0] = 0x00;
			CmdPkt[1] = 0x00;
			CmdPkt[2] = 0xFF;
			
			//Packet length
			CmdPkt[3] = CommandLength;

			//Packet Length Check Sum
			CmdPkt[4] = LengthCheckSum;


			// insert the data and also calculate the 
			// Checksum 

			for(idx=0;idx<CommandLength;idx++){
				CmdPkt[5+idx] = Command[idx];
				// Data bytes plus DataCheckSum sum to 0 mod 256. For {0x14, 0x00} the sum is 20
				// and the checksum 236, so the frame is 00 00 FF 02 FE 14 00 EC 00.
				recSum = (short)((recSum + Command[idx])%256);
			}

			// A zero sum keeps checksum 0 rather than 256, which would not fit a byte.
			// waitResponseData applies the same rule when checking a response.
			if(recSum > 0)   // if there is anything in the sum
			{
				DataCheckSum = (short)(256 - recSum);
			}
			else
			{
				DataCheckSum = 0;
			}			

			// data checksum, assign to data length + 5 bytes of wrapper
			CmdPkt[5+CommandLength]   = DataCheckSum;
			CmdPkt[5+CommandLength+1] = 0x00;

			// Send the packet
			// ONLY RETURN IF COMM SUCCESSFUL
			try {
				sendPacket(CmdPkt);
                ResponseData = waitResponseData();
			} catch (ComTimeOutException cte) {
				throw cte;
			} catch (ComIOException ioe) {
				throw ioe;
			}
			
			return ResponseData;
	}

	public long get_rmn_val_10_cents()
	{
	    return RemainingValueIn10Cents;
	}

	// CSC Read MTR block
	public void OctopusCSCReadMTRBlock_keep() throws  ComIOException, ComTimeOutException, CscNoCscException, CscBlockException, CscBlockedException, CscParmException, CscReadException, CscRecoverException {
		// Decodes block 0 with a layout different from OctopusCSCReadMTRBlock. staffType comes
		// from the high nibble of byte 9, and entitleExpiryDate from the low nibble of byte 7 plus
		// byte 8. The concession fields come from bytes 66..70.
		short Command[] = new short[2];
		short ResponseData[] = new short[0];

		long temp;
		long blockIndex;

		Command[0] = 0x4C; // command code for read CSC block
		Command[1] = 0;

		try {
			ResponseData = sendCommandData(Command);
		} catch (ComTimeOutException cte) {
			throw cte;
		} catch (ComIOException ioe) {
			throw ioe;
		}
		
		// Response code and errorcode
		ResponseCode = ResponseData[0];
		ErrorCode = ResponseData[1];

		switch(ErrorCode){
			case 0x00:					// Success
				break;	

			case 0x03:					// parameter error
				throw new CscParmException();

			case 0x10:					// block not found
				throw new CscReadException();

			case 0x13:					// card is blocked
				throw new CscBlockedException();

			case 0x14:					// No Card
				throw new CscNoCscException();

			case 0x18:					// Block Read Reason (Withdraw Payment fail or Limit Exceed)
				throw new CscBlockException();

			case 0x23:					// card found and need recover
				throw new CscRecoverException();

		}

		this.BONUS_PT_REMAIN = ((ResponseData[2] * 0x100 +
		    ResponseData[3] )&0xffc) / 0x4;
		this.BONUS_PT_DATE = (ResponseData[8] * 256 +
		    ResponseData[9]	)&0xfff;

		this.BlockData[0] = (short)((ResponseData[2]&0xf0)/0x10);
		this.BlockData[1] = (short)((ResponseData[3]&0x2)/0x2);
		this.BlockData[16] = (short)(ResponseData[3]&0x1);

		blockIndex = 1+0x0+0x2+0x2;
		temp = ResponseData[(int)blockIndex+1]*0x10000+
			ResponseData[(int)blockIndex+2]*0x100+
			ResponseData[(int)blockIndex+3];
		temp = temp * 0x100;
		temp += ResponseData[(int)blockIndex+4];
		this.staffType = (short)((temp&0xf0)/0x10);
		System.out.println("Staff Type = "+this.staffType);
		// Bytes 7..8 of 0x0A, 0xBC give 0xABC = 2748.
		this.entitleExpiryDate = (temp&0xfff00)/0x100;
		System.out.println("Entitle Expiry Data = "+this.entitleExpiryDate);

		blockIndex = 1 + 0x10 + 0x10 + 0x10+0x10+0x1;

		temp = ResponseData[(int)blockIndex+1]*0x10000+
		    ResponseData[(int)blockIndex+2]*0x100+
		    ResponseData[(int)blockIndex+3];
		// This takes bits 15..4 of bytes 66..68: 0x00, 0x12, 0x34 gives 0x123 = 291.
		this.conExpiryDate = (temp&0xfff0)/0x10;

		System.out.println("Concession Expiry Date = "+this.conExpiryDate);

		blockIndex += 0x3;

		this.conFlag = (short)((((ResponseData[(int)blockIndex+1]*0x100)+
		    ResponseData[(int)blockIndex+2])&0xf000)/0x90);
		System.out.println("Concession Flag = "+this.conFlag);

	}
}
