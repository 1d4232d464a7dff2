/*
 * Sends a Parlay rateReq for the charging session held in the Result's State, building the
 * charging parameters from a DOM document supplied under chargingParameterSet. exec checks its
 * input, registers the Result with the session handler and converts the parameters. It then
 * optionally records an XML copy of the request as outgoing traffic and calls the session
 * reference. Remote charging exceptions are rethrown as plain Exceptions carrying their details.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingParameterSet;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.TpChargingParameter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionRateReq extends AbstractAction {

	/**
	 * Keys exec requires in its data map; filled once in the constructor and only read afterwards,
	 * so one instance can serve repeated calls.
	 */
	private final List<String> mandatoryData = new Vector<String>();
	
	public ActionRateReq() {
		super();
		this.mandatoryData.add("chargingParameterSet");
	}	
	
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
		checkMandatoryVariables(this.mandatoryData, data);			
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		// Stored before the request goes out, so the handler already holds this Result under the
		// session ID when rateReq is issued.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		TpChargingParameter[] chargingParameters;
		try {
			chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document)data.get("chargingParameterSet"));
		} catch (Exception e) {
			throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
		}

		// A failure to build the log text does not stop the request; the error text takes the
		// place of the traffic data and rateReq is still sent.
		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(this.logRequestData(sessionID, chargingParameters));
			} catch (Exception e) {
				result.setOutgoingTrafficData(this.errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		try {
			state.getSessionReference().rateReq(sessionID, chargingParameters);
			return true;
		} catch (TpCommonExceptions e) {
			// Only the numeric type and extra information survive the rethrow; exceptions other
			// than the two caught here propagate unchanged.
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_SESSION_ID e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
	}

	/**
	 * Serialises the request as XML: a root stamped with the current date and action rateReq, then
	 * a TpSessionID element (session 7 gives value="7") and the charging parameter set converted
	 * back from the same array that is sent.
	 */
	private String logRequestData(int sessionID, TpChargingParameter[] chargingParameters) throws Exception {
		Document document = new DocumentImpl();
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "rateReq");
		document.appendChild(root);

		Element element = document.createElement("TpSessionID");
		element.setAttributeNS(null, "value", Integer.toString(sessionID));
		root.appendChild(element);
		root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, document));
	
		return this.documentToString(document);
	}
	
	
}
