package cmg.tools.ffs.plugins.parlay.datadefinitions;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object helper for creating/parsing <b>TpDuration</b> Elements.<br>
 */
public class ParlayTpDuration {

	//	P_CHS_DURATION_INFINITE   =  -1; --  charging massage should not end.
	//	P_CHS_DURATION_DEFAULT    =  -2; --  use the default "event_charging_unit-interval" defined field.
	private static Map<Integer,String> duration = new HashMap<Integer, String>();

	/**
	 * Only the special durations -1 and -2 have names. Any other duration, e.g. 30, is written as
	 * a plain number.
	 */
	private static void constructor()
	{
		duration.put(-1,"INFINITE");
		duration.put(-2,"DEFAULT");
	}

	
	/**
	 * Create a Element from a TpDuration value.
	 * @param tpDuration
	 * @param document
	 * @param variableName
	 * @return
	 */
	public static Element toElement(int tpDuration, Document document, String variableName)
	{
		constructor();
		Element duration_el = document.createElement("TpDuration");
		duration_el.setAttributeNS(null, "value", Integer.toString(tpDuration));
		// variableName must not be null. An empty name leaves the attribute out.
		if(variableName.length()>0)
			duration_el.setAttributeNS(null, "variableName", variableName);
		// For example, -1 gives value="-1" valueName="INFINITE".
		if(duration.containsKey(tpDuration))
			duration_el.setAttributeNS(null, "valueName", duration.get(tpDuration));

		return duration_el;
	}

}
