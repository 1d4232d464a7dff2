/*
 * Builds a TpMerchantAccountID from two optional keys in a data map, falling back to
 * "ParlayMerchant" and 0 and logging each fallback at debug level through the Parlay object.
 */
package cmg.tools.ffs.plugins.parlay.datadefinitions;

import cmg.tools.ffs.plugins.parlay.Parlay;

import java.util.Map;

import org.csapi.cs.TpMerchantAccountID;

public class ParlayTpMerchantAccountID {

	
	/**
	 * Create a TpMerchantAccountID.
	 * @param data
	 * @param parlay
	 * @return
	 */
	public static TpMerchantAccountID createTpMerchantAccountID(Map<String, Object> data, Parlay parlay)
	{
		String merchantID = "ParlayMerchant";
		
		if(data.containsKey("merchantAccountID_MerchantID"))
			merchantID = (String)data.get("merchantAccountID_MerchantID");			
		else
			parlay.logDebug("The key <merchantAccountID_MerchantID> is not found. Will use the default value (\"ParlayMerchant\").");
			
		int merchantAccountID = 0;
		if(data.containsKey("merchantAccountID_AccountID"))
		{
			// The value is turned into text before parsing, so an Integer 7 and the String "7"
			// both give 7; non-numeric text lets NumberFormatException reach the caller.
			String merchantAccountID_AccountID = data.get("merchantAccountID_AccountID").toString();
			merchantAccountID = Integer.parseInt(merchantAccountID_AccountID);
		}
		else
			parlay.logDebug("The key <merchantAccountID_AccountID> is not found. Will use the default value (0).");

		return new TpMerchantAccountID(merchantID, merchantAccountID);
	}
	
}
