/*
 * Applet that reads a contactless card through a shared CscReaderWriter and exposes the results
 * through getters. init reads the page parameters, sets colours and font, creates the reader once
 * for the class and starts a thread whose run only checks that the device answers. poll_csc
 * detects a card and records its ID, transaction ID, type and remaining value; read_csc also
 * records last-transaction fields, holder details and the expiry block, in that order. Both clear
 * err_str first and set it on any caught failure, so an empty err_str after a call means every
 * step completed.
 */
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
* This class defines CSC actions : Detect & Read
*/
public class ReadCsc
extends GenericApplet
implements Runnable
{
    /**
     * Static, so every applet instance loaded by the same class loader shares one reader and its
     * open port; init creates it only while it is still null.
     */
    private static CscReaderWriter CSC = null;
    private static AppletContext appContext;
    private long PhysicalID;
    private String currentPrompt1 = "";
    private String currentPrompt2 = "";
    private String currentPrompt3 = "";
    private boolean continueFlag = true;
    private String BP_REQUIRIEDString = null;
    private String productIDString = null;
    private String STOCKCODEString = null;
    private String jumpURLString = null;
    private String jumpTargetString = null;
    private String promptURLString = null;
    private String promptTargetString = null;
    private String timeoutString = null;
    private String baudRateString = null;
    private String portNumberString = null;
    private String expiry_dayString = null;
    private String expiry_timeString = null;
    private String fgColorString = null;
    private String bgColorString = null;
    private String err_str = null;    
    /**
     * init never sets this short: the BP_REQUIRED parameter is decoded into the int BP_REQUIRIED
     * instead, so this stays 0.
     */
    private short BP_REQUIRED = 0;
    private short ProductID = 0;
    /**
     * Milliseconds handed to the detect calls; the TIMEOUT parameter supplies seconds and init
     * multiplies by 1000.
     */
    private long cardDetectTimeMS = 30000;
    /**
     * Defaults that remain when PORTNO or BAUDRATE is absent or is not a valid short.
     */
    private short portNumber = 2;
    private short baudRate = 19200;
    /**
     * 0xRRGGBB values applied by init as the applet foreground and background colours.
     */
    private int fgColorValue = 0xFFFFFF;
    private int bgColorValue = 0x000000;
    private String EXPIRED_CODE;
    private short EXPIRY_DAY = 1;
    private int BP_REQUIRIED = 10;
    private String queryString = "";
    private String status = "";
    private Font font = new Font("SansSerif", Font.PLAIN, 18);
    private int maxx;
    private int maxy;
    private long DetectedCardPhysicalID = 0;
    private long DetectedCardRV = 0;
    private long DetectedCardTxnID = 0;
    private double DetectedRmnVal = 0;
    private short DetectedCardType = 0;
    private short DetectedStcCardType = 0;
    private short DetectedBlockingBit = 0;
    private long DetectedEmpid;
    private String DetectedName;
    private String DetectedHkid;
    private long DetectedDob = 0;
    private long DetectedBaseDate = 0;
    private short DetectedLtxSPID = 0;
    private short DetectedLtxType = 0;
    private long DetectedLtxAmount = 0;
    private long DetectedLtxDt = 0;
    private short DetectedLtxExitStation = 0;
    private short DetectedStaffType = 0;
    private long DetectedEntitleExpiryDate = 0;
    private long DetectedConExpiryDate = 0;
    private short DetectedConFlag = 0;
    private String bonus_pt_date, expiry_date;
    /**
     * Created only when init finishes with ok true; it runs run(), the one-time device check.
     */
    Thread thread;
    
    /**
    * initial the applet
    */
    public void init(){
        // Becomes false only when this init tried to create the reader and failed; a reader that
        // already exists counts as success, so the thread still starts.
        boolean ok = true;  // All success till now

        // Get all web parameters first
        appContext = getAppletContext();
                
        BP_REQUIRIEDString = getParameter("BP_REQUIRED");
        productIDString = getParameter("PRODUCTID");
        STOCKCODEString = getParameter("STOCKCODE");
        jumpURLString = getParameter("JUMPURL");
        promptURLString = getParameter("PROMPTURL");
        jumpTargetString = getParameter("JUMPTARGET");
        promptTargetString = getParameter("PROMPTTARGET");
        timeoutString = getParameter("TIMEOUT");
        baudRateString = getParameter("BAUDRATE");
        portNumberString = getParameter("PORTNO");
        fgColorString = getParameter("FGCOLOR");
        bgColorString = getParameter("BGCOLOR");
        expiry_dayString = getParameter("EXPIRY_DAY");
        expiry_timeString = getParameter("EXPIRY_TIME");
        err_str = "";

        // Each parameter is parsed only when present; a malformed value is ignored and the field
        // keeps its default, except TIMEOUT, which falls back to 30000.
        if(BP_REQUIRIEDString!=null){
            try{
                // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "010"
                // gives 8.
                BP_REQUIRIED = Integer.decode(BP_REQUIRIEDString).intValue();
            }catch(NumberFormatException e){
            }
        }

        if(productIDString!=null){
            try{
                ProductID = Short.parseShort(productIDString);
            }catch(NumberFormatException e){
            }
        }

        if(timeoutString!=null){
            try{
                // Seconds to milliseconds: "15" gives 15000.
                cardDetectTimeMS = Long.valueOf(timeoutString).longValue()*1000;
            }catch(NumberFormatException e){
                cardDetectTimeMS = 30000;
            }
        }

        if(baudRateString!=null){
            try{
                // Short.parseShort rejects anything above 32767, so "115200" throws and baudRate
                // stays 19200.
                baudRate = Short.parseShort(baudRateString);
            }catch(NumberFormatException e){
            }
        }

        if(portNumberString!=null){
            try{
                portNumber = Short.parseShort(portNumberString);
            }catch(NumberFormatException e){
            }
        }

        if(fgColorString!=null){
            try{
                // "#FF0000" and "0xFF0000" both decode to red; Color(int) uses only the low 24
                // bits.
                fgColorValue = Integer.decode(fgColorString).intValue();
            }catch(NumberFormatException e){
            }
        }

        if(bgColorString!=null){
            try{
                bgColorValue = Integer.decode(bgColorString).intValue();
            }catch(NumberFormatException e){
            }
        }

        if(expiry_dayString!=null){
            try{
                EXPIRY_DAY = Short.parseShort(expiry_dayString);
            }catch(NumberFormatException e){
            }
        }

        // default target
        if(jumpTargetString==null){
            // "_self" is the HTML target naming the current frame.
            jumpTargetString = "_self";
        }
        if(promptTargetString==null){
            promptTargetString = "_self";
        }

        // set colour
        Dimension d = size();
        // Size is captured once here, so a later resize does not update maxx and maxy.
        maxx = d.width;
        maxy = d.height;
        setBackground(new Color(bgColorValue));
        setForeground(new Color(fgColorValue));
        setFont(font);
                
        // create a single instance only.
        // Treat it as the first initialization of the applet
        if(CSC==null){
            try{
                // The reader is opened at a fixed 115200; the BAUDRATE and PORTNO values parsed
                // above are not passed here.
                CSC = new CscReaderWriter(115200);
            }catch(ComIOException e){
               
                // Treat as device error not found
               ok = false;
            }
        }

      
      // start thread if all setup successful
      if(ok){
    	  // Setup thread
    	  thread = new Thread(this);
    	  // run executes on this new thread, so init returns without waiting for the device check.
    	  thread.start();
      }
    }

    /**
    * run the program in a new thread
    */
    public void run(){
		System.out.println("Built: Jun 2010");
		System.out.println("For fixing concession/entitlement expiry date.");
        System.out.println("Started the run routine");
        // err_str is shared with poll_csc and read_csc, so whichever of them writes last decides
        // what get_err_str returns.
        err_str = "";
        
        // check device already plugged in and CSC device
        try {
            // On either failure run returns with err_str describing it; on success err_str stays
            // empty.
            CSC.OctopusCSCChkDevice();
        } catch (ComIOException e) {
            err_str = "IO Exception error in check device";
            System.out.println(err_str);
            return;
        } catch (ComTimeOutException e) {
            err_str = "Timeout error in check device";
            System.out.println(err_str);
            return;
        }
        System.out.println("Device Check completed");
    }

	/**
	 * Detection only: last-transaction, holder and expiry fields keep whatever a previous read_csc
	 * stored.
	 */
	public void poll_csc(){
		err_str = "";
		// init keeps CSC null when the reader could not be opened
		if(CSC==null){
			err_str = "Com IO Exception in CSC Detect/Read";
			return;
		}
		
		try{
            // Detect Existing Card
            System.out.println("Detecting card...");
            // If this throws, the assignments below are skipped and every Detected field keeps its
            // previous value.
            CSC.OctopusCSCDetect(cardDetectTimeMS);
            DetectedCardPhysicalID = CSC.PhysicalID;
            DetectedCardTxnID = CSC.TxnID;
            DetectedCardType = CSC.CardType;
            // Scaled by 0.1 into a double, so a raw 123 becomes about 12.3.
            DetectedRmnVal = CSC.get_rmn_val_10_cents()*0.1;
			System.out.println("In ReadCsc : CSC.PhysicalID is "+ CSC.PhysicalID);
			System.out.println("In ReadCsc : DetectedCardPhysicalID is "+ DetectedCardPhysicalID);
			System.out.println("In ReadCsc : DetectedRmnVal is "+ DetectedRmnVal);
              
		}catch (CscPollTimeoutException e) { 	// no contactless card appears
			err_str = "No Card is detected";
		}catch (CscParmException e) { // response frame field wrong 
			err_str = "CSC Parm Exception in CSC Detect/Read";
		}catch (CscRecoverException e) { // response and ack frame sequence number mismatched 
			err_str = "CSC Recover Exception in CSC Detect/Read";					
		}catch (ComIOException e) { // usb i/o error
			err_str = "Com IO Exception in CSC Detect/Read";
			return;
		}catch (ComTimeOutException e) { // some usb timeout
			// A reader poll timeout and a serial ComTimeOutException give the same text, so
			// callers cannot tell them apart.
			err_str = "No Card is detected";
			return;
		}catch (CscBlockedException e) { //card blank
			err_str = "CSC Blocked Exception in CSC Detect/Read";
		}catch (CscBlockException e) { // other blocking bit situation
			err_str = "CSC Block Exception in CSC Detect/Read";
		}
	}
	
	/**
	 * The three reader calls share one try, so a throw from OctopusCSCReadDets, for example, keeps
	 * the new ID and value but leaves the old name, HKID and expiry fields.
	 */
	public void read_csc(){
		err_str = "";
		if(CSC==null){
			err_str = "Com IO Exception in CSC Detect/Read";
			return;
		}

		try{
      
            // Detect Existing Card
            System.out.println("Detecting card...");
            // Unlike poll_csc, the last-transaction fields are copied after this detect call.
            CSC.OctopusCSCDetect_sc2(cardDetectTimeMS);
            DetectedCardPhysicalID = CSC.PhysicalID;
            DetectedCardTxnID = CSC.TxnID;
	        DetectedCardType = CSC.CardType;
            DetectedRmnVal = CSC.get_rmn_val_10_cents()*0.1;
            DetectedLtxSPID = CSC.LastTxnSPID;
            DetectedLtxType = CSC.LastTxnType;
            DetectedLtxAmount = CSC.LastTxnAmount;
            DetectedLtxDt = CSC.LastTxnDt;
            DetectedLtxExitStation = CSC.LastTxnExitStation;
			System.out.println("In ReadCsc : CSC.PhysicalID is "+ CSC.PhysicalID);
			System.out.println("In ReadCsc : DetectedCardPhysicalID is "+ DetectedCardPhysicalID);
			System.out.println("In ReadCsc : DetectedRmnVal is "+ DetectedRmnVal);

            CSC.OctopusCSCReadDets();
            DetectedStcCardType = CSC.StcCardType;
            DetectedName = CSC.HolderName;
            DetectedBaseDate = CSC.BaseDate;
            DetectedEmpid = CSC.Empid;
            DetectedHkid = CSC.Hkid;
            DetectedDob = CSC.Dob;
			
			// Runs only after detect and holder details succeeded; its staff type, expiry dates
			// and flag are copied next.
			CSC.OctopusCSCReadMTRBlock();
			DetectedStaffType = CSC.staffType;
			DetectedEntitleExpiryDate = CSC.entitleExpiryDate;
			DetectedConExpiryDate = CSC.conExpiryDate;
			DetectedConFlag = CSC.conFlag;
			System.out.println("In ReadCsc : DetectedStaffType is "+ DetectedStaffType);
			System.out.println("In ReadCsc : DetectedEntitleExpiryDate is "+ DetectedEntitleExpiryDate);
			System.out.println("In ReadCsc : DetectedConExpiryDate is "+ DetectedConExpiryDate);
			System.out.println("In ReadCsc : DetectedConFlag is "+ DetectedConFlag);
            System.out.println("In ReadCsc : After CSC.OctopusCSCReadMTRBlock");
		}catch (CscPollTimeoutException e) { 	// no contactless card appears
			err_str = "No Card is detected";
		}catch (CscReadException e) { //(finer) read error
          err_str = "Read Exception in CSC Detect/Read";
		}catch (CscNoCscException e) { // no card in the field 
			err_str = "No CSC in CSC Detect/Read";		
		}catch (CscParmException e) { // response frame field wrong 
			err_str = "CSC Parm Exception in CSC Detect/Read";
		}catch (CscRecoverException e) { // response and ack frame sequence number mismatched 
			err_str = "CSC Recover Exception in CSC Detect/Read";					
		}catch (ComIOException e) { // usb i/o error
			err_str = "Com IO Exception in CSC Detect/Read";
			return;
		}catch (ComTimeOutException e) { // some usb timeout
			err_str = "No Card is detected";
			return;
		}catch (CscBlockedException e) { //card blank
			err_str = "CSC Blocked Exception in CSC Detect/Read";
		}catch (CscBlockException e) { // other blocking bit situation
			err_str = "CSC Block Exception in CSC Detect/Read";
		}
	}
	


	
	/**
	 * These getters return what the last poll_csc or read_csc stored before any failure, or zero
	 * or null before any such call.
	 */
	public long get_CardPhysicalID(){
		return DetectedCardPhysicalID;
	}
	
	public short get_CardType(){
		return DetectedCardType;
	}
	
	public short get_BlockingBit(){
		return DetectedBlockingBit;
	}

	public double get_RmnVal(){
		return DetectedRmnVal;
	}

	public long get_txnid(){
		return DetectedCardTxnID;
	}

	/**
	 * The short fields are widened to long on return without changing their values.
	 */
	public long get_LTxSPID(){
		return DetectedLtxSPID;
	}

	public long get_LTxType(){
		return DetectedLtxType;
	}

	public long get_LTxAmount(){
		return DetectedLtxAmount;
	}
	
	public long get_LTxDt(){
		return DetectedLtxDt;		
	}

    public long get_LTxExitStation(){
        return DetectedLtxExitStation;        
    }
                   
	public short get_StcCardType(){
		return DetectedStcCardType;		
	}
	
	/**
	 * Returns the raw parameter string, null when the parameter was absent, not the parsed number.
	 */
	public String get_portnumber(){
		return portNumberString;
	}
	
	public String get_baudrate(){
		return baudRateString;
	}	
	
	/**
	 * Empty when the latest run, poll_csc or read_csc call finished without a caught error.
	 */
	public String get_err_str(){
		return err_str;
	}	
    
    public long get_Empid(){
    	return DetectedEmpid;
    }
    
    public String get_Name(){
    	return DetectedName;
    }
    
    public String get_Hkid(){
    	return DetectedHkid;
    }
    
    public long get_Dob(){
    	return DetectedDob;
    }
    
    public long get_BaseDate(){
    	return DetectedBaseDate;
    }
    
    public short get_StaffType(){
    	return DetectedStaffType;
    }
    
    public long get_EntitleExpiryDate(){
    	return DetectedEntitleExpiryDate;
    }
    
    public long get_ConExpiryDate(){
    	return DetectedConExpiryDate;
    }
    
    public short get_ConFlag(){
    	return DetectedConFlag;
    }

}
