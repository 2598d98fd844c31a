/*
 * Shared constants. The TUNNEL_ strings are parameter keys kept exactly as written, including unit
 * suffixes such as "[m]", "[mm]", "[min]" or "[%]", so lookups must match them character for
 * character. Alongside them are two install paths, two battery interface codes, panel names whose
 * values equal their constant names, a retry count, and the per-user application folder. The
 * folder is computed once in a static block and left empty when it cannot be built, which Loader
 * checks before creating it.
 */
package it.sirius;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class Constants extends BaseConstants {
	
	public static final String TUNNEL_FWVER = "FWVer";
	public static final String TUNNEL_HWVER = "HWVer";
	public static final String TUNNEL_ODOMETER = "odometer[m]";
	public static final String TUNNEL_MOTOR_SN = "motorSerialNumber";
	/**
	 * Constant suffixes start at 1 while the key indexes start at 0: TUNNEL_BATT_SN_1 maps to
	 * battery_serial_num_0 and TUNNEL_BATT_SN_4 to battery_serial_num_3.
	 */
	public static final String TUNNEL_BATT_SN_1 = "battery_serial_num_0";
	public static final String TUNNEL_BATT_SN_2 = "battery_serial_num_1";
	public static final String TUNNEL_BATT_SN_3 = "battery_serial_num_2";
	public static final String TUNNEL_BATT_SN_4 = "battery_serial_num_3";
	public static final String TUNNEL_DISPLAY_FW = "displayFw";
	/**
	 * Same offset as the serial keys, so TUNNEL_MFR_DATA_1 maps to battery_mfr_data_0.
	 */
	public static final String TUNNEL_MFR_DATA_1 = "battery_mfr_data_0";
	public static final String TUNNEL_MFR_DATA_2 = "battery_mfr_data_1";
	public static final String TUNNEL_MFR_DATA_3 = "battery_mfr_data_2";
	public static final String TUNNEL_MFR_DATA_4 = "battery_mfr_data_3";
	public static final String TUNNEL_MOTOR_CODE = "motorUnlockCode";
	public static final String TUNNEL_REGION = "countryRestrictions";
	public static final String TUNNEL_CIRC_COSTR = "circCostruttore[mm]";
	public static final String TUNNEL_CIRCONFERENZA = "circonferenza[mm]";
	
	/* ratio */
	public static final String TUNNEL_CORONA = "corona";
	public static final String TUNNEL_PIGNONE = "pignonePiccolo";
	
	public static final String TUNNEL_SPEED_LIMIT = "PAR_vVehicleTgt";
	public static final String TUNNEL_BATTERY = "PoliniBattery";
	public static final String TUNNEL_BRK_TIME = "PAR_ExtCutTime";
	public static final String TUNNEL_LIGHT = "lightPresent";
	public static final String TUNNEL_LIGHT_TYPE = "light_6_12";
	public static final String TUNNEL_S_BRK = "controlWord";
	public static final String TUNNEL_BIKE_TYPE = "bikeType";
	public static final String TUNNEL_LOCK_MAPPING = "lockMapping"; 
	public static final String TUNNEL_SHUTDOWN = "batteryTimeout[min]";
	
	/**
	 * Unlike the battery keys, these suffixes match the key numbers one to one, 1 through 5.
	 */
	public static final String TUNNEL_PAS_LEVEL_1 = "PAR_TrqGainPos1";
	public static final String TUNNEL_PAS_LEVEL_2 = "PAR_TrqGainPos2";
	public static final String TUNNEL_PAS_LEVEL_3 = "PAR_TrqGainPos3";
	public static final String TUNNEL_PAS_LEVEL_4 = "PAR_TrqGainPos4";
	public static final String TUNNEL_PAS_LEVEL_5 = "PAR_TrqGainPos5";
	
	public static final String TUNNEL_ALARM_RESET = "al.erase";
	/**
	 * Constants 1 to 8 address table slots 0 to 7, e.g. TUNNEL_ALARM_8 maps to al.tab[7].
	 */
	public static final String TUNNEL_ALARM_1 = "al.tab[0]";
	public static final String TUNNEL_ALARM_2 = "al.tab[1]";
	public static final String TUNNEL_ALARM_3 = "al.tab[2]";
	public static final String TUNNEL_ALARM_4 = "al.tab[3]";
	public static final String TUNNEL_ALARM_5 = "al.tab[4]";
	public static final String TUNNEL_ALARM_6 = "al.tab[5]";
	public static final String TUNNEL_ALARM_7 = "al.tab[6]";
	public static final String TUNNEL_ALARM_8 = "al.tab[7]";

	public static final String TUNNEL_BATT_SOC_0 = "battery_SOC_0_[%]";
	/**
	 * The index 0 health key is batterySOH rather than battery_SOH_0_[%], so the four health keys
	 * cannot all be produced by formatting one pattern with an index.
	 */
	public static final String TUNNEL_BATT_SOH_0 = "batterySOH";
	public static final String TUNNEL_BATT_CNT_0 = "cycle_count_0";
	public static final String TUNNEL_BATT_SOC_1 = "battery_SOC_1_[%]";
	public static final String TUNNEL_BATT_SOH_1 = "battery_SOH_1_[%]";
	public static final String TUNNEL_BATT_CNT_1 = "cycle_count_1";
	public static final String TUNNEL_BATT_SOC_2 = "battery_SOC_2_[%]";
	public static final String TUNNEL_BATT_SOH_2 = "battery_SOH_2_[%]";
	public static final String TUNNEL_BATT_CNT_2 = "cycle_count_2";
	public static final String TUNNEL_BATT_SOC_3 = "battery_SOC_3_[%]";
	public static final String TUNNEL_BATT_SOH_3 = "battery_SOH_3_[%]";
	public static final String TUNNEL_BATT_CNT_3 = "cycle_count_3";
	
	public static final String SERIAL = "<SERIALE>";
	public static final String KEY = "<CHIAVE>";

	//**************************************************
	//
	//		Paths
	//
	//**************************************************

	public static final String FOLDER_PSS = "/bin/PssManufacturer";
	public static final String FOLDER_PSS_DEALER = "/bin/PssDealer";


	//**************************************************
	//
	//		Batteries
	//
	//**************************************************

	public static final byte BATTERY_UART = 1;
	public static final byte BATTERY_CAN = 3;
	
	
	//**************************************************
	//
	//		Panels
	//
	//**************************************************
	
	public static final String PANEL_LOGIN = "PANEL_LOGIN";
	/**
	 * Each value equals its constant name, so all seven panel names are distinct.
	 */
	public static final String PANEL_CONNECT = "PANEL_CONNECT";
	public static final String PANEL_UPDATE = "PANEL_UPDATE";
	public static final String PANEL_CONFIG = "PANEL_CONFIG";
	public static final String PANEL_REGISTER = "PANEL_REGISTER";
	public static final String PANEL_MANAGER = "PANEL_MANAGER";
	public static final String PANEL_ALARMS = "PANEL_ALARMS";


	//**************************************************
	//
	//		Retry Attemps
	//
	//**************************************************

	public static final int NUM_RETRY = 3;


	//**************************************************
	//
	//		Application
	//
	//**************************************************
	
	public static final String APPLICATION_FOLDER;
	static {
		// A temporary local is used because a final static field must be assigned exactly once,
		// and the try and catch branches each produce a value.
		String applicationFolder;
		
		try {
			// APPDATA joined with a backslash and DEALER, e.g. C:\AppData gives C:\AppData\DEALER;
			// the separator is fixed to the Windows form.
			applicationFolder = Paths.get(System.getenv("APPDATA") + "\\DEALER").toString();
		} catch (SecurityException | InvalidPathException e) {
			// An empty string marks the folder as unavailable, and Loader then skips creating it.
			applicationFolder = "";
		}
		
		// The single assignment covers both the try path and the catch path, which satisfies the
		// definite-assignment rule for the final field.
		APPLICATION_FOLDER = applicationFolder;
	}


	//**************************************************
	//
	//		INTER-PROCESS COMMUNICATION
	//
	//**************************************************
	
	/**
	 * Launch command sent from the Dealer software to the updater.
	 */
	
	public static final String DEALER_TO_UPDATER_LAUNCH_CMD = "DEALER_LAUNCH";

}
