package cmg.tools.ffs.plugins.parlay.datadefinitions;

import java.util.HashMap;
import java.util.Map;

import org.csapi.cs.TpSessionEndedCause;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object helper for creating/parsing <b>TpSessionEnded</b> Elements.<br>
 */
public class ParlayTpSessionEnded {

	//	P_CHS_CAUSE_UNDEFINED          =    0;
	//	P_CHS_CAUSE_TIMER_EXPIRED      =    1;
	private static Map<Integer,String> report_id = new HashMap<Integer, String>();


	/**
	 * Only causes 0 and 1 have names. Any other cause value finds no entry here.
	 */
	private static void constructor()
	{
		report_id.put(0, "P_CHS_CAUSE_UNDEFINED");
		report_id.put(1, "P_CHS_CAUSE_TIMER_EXPIRED");
	}


	/**
	 * Create a TpSessionEnded Element from a TpSessionEndedCause.
	 * @param report
	 * @param document
	 * @return a TpSessionEnded Element.
	 */
	public static Element toElement(TpSessionEndedCause report, Document document)
	{
		constructor();
		Element session_end_cause = document.createElement("TpSessionEndedCause");
		session_end_cause.setAttributeNS(null, "value", Integer.toString(report.value()));
		// The name is looked up by the cause's int value, e.g. 1 gives
		// "P_CHS_CAUSE_TIMER_EXPIRED".
		session_end_cause.setAttributeNS(null, "valueName", report_id.get(report.value()));

		return session_end_cause;
	}

}
