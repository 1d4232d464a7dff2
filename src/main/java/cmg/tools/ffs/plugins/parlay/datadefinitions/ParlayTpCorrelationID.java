/*
 * Builds a TpCorrelationID from a session number and an optional "correlationType" name in a data
 * map, and writes a TpCorrelationID back out as an XML element with CorrelationID and
 * CorrelationType children. createCorrelationID fills the shared static name-to-code map before
 * its lookup and logs through the Parlay object when the key is missing or its value is unknown.
 * toElement does not use that map and writes only the raw numbers.
 */
package cmg.tools.ffs.plugins.parlay.datadefinitions;

import cmg.tools.ffs.plugins.parlay.Parlay;

import java.util.HashMap;
import java.util.Map;

import org.csapi.cs.TpCorrelationID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParlayTpCorrelationID {

	private static Map<String, Integer> correlation_type = new HashMap<String, Integer>();

	/**
	 * Each call puts the same four entries again; because put replaces by key, the map keeps
	 * exactly these four names mapped to 0 through 3.
	 */
	private static void constructor()
	{
		correlation_type.put("P_CHS_CORRELATION_UNDEFINED", 0);		
		correlation_type.put("P_CHS_CORRELATION_VOICE", 1);		
		correlation_type.put("P_CHS_CORRELATION_DATA", 2);		
		correlation_type.put("P_CHS_CORRELATION_MM", 3);		
	}

	
	/**
	 * Create a TpCorrelationID. 
	 * @param TpSessionID
	 * @param data 
	 * @param parlay
	 * @return
	 */
	public static TpCorrelationID createCorrelationID(int TpSessionID, Map<String, Object> data, Parlay parlay)
	{
		constructor();
		/** Create a correlation_type object. **/
		int correlationType = 0; // P_CHS_CORRELATION_UNDEFINED (default if not found)
		
		if(data.containsKey("correlationType"))
		{	
			// The lookup uses the stored value object itself, so only a String equal to one of the
			// four names matches; "P_CHS_CORRELATION_DATA" gives 2, while "2" keeps 0 and logs a
			// warning.
			if(correlation_type.containsKey(data.get("correlationType")))
				correlationType = correlation_type.get(data.get("correlationType"));
			else
			{
				String message = "Wrong value (" + data.get("correlationType") + ") for the correlation type. Will use the default value (P_CHS_CORRELATION_UNDEFINED)"; 
				parlay.logWarning(message);				
			}
		}
		else
			parlay.logDebug("The key <correlationType> is not found. Will use the default value (P_CHS_CORRELATION_UNDEFINED) for the correlation type.");

		return new TpCorrelationID(TpSessionID, correlationType);
	}


	/**
	 * Create a Element from a TpCorrelationID.
	 * @param correlationID
	 * @param document
	 * @return a TpCorrelationID element. 
	 */
	public static Element toElement(TpCorrelationID correlationID, Document document)
	{
		Element correlationID_elem = document.createElement("TpCorrelationID");
		Element element = document.createElement("CorrelationID");
		element.setAttributeNS(null, "value", Integer.toString(correlationID.CorrelationID));
		correlationID_elem.appendChild(element);
		element = document.createElement("CorrelationType");
		element.setAttributeNS(null, "value", Integer.toString(correlationID.CorrelationType));
		correlationID_elem.appendChild(element);

		return correlationID_elem;
	}

}
