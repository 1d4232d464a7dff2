/*
 * Opens one Parlay charging session for a set of user addresses. The steps match the
 * single-address action: exec checks the data, builds the merchant account, address array and
 * correlation ID, and calls createSplitChargingSession on the charging manager. It then marks the
 * result OK, registers the session with the shared handler, and seeds the State with the session
 * ID and first request number. Request and response are logged as XML only when the result asks
 * for it. A logging failure is stored as an ERROR document, while Parlay exceptions are rethrown
 * as plain Exceptions.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpAddress;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpCorrelationID;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpMerchantAccountID;
import cmg.tools.ffs.util.DateUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.csapi.TpAddress;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.P_INVALID_ACCOUNT;
import org.csapi.cs.P_INVALID_USER;
import org.csapi.cs.TpChargingSessionID;
import org.csapi.cs.TpCorrelationID;
import org.csapi.cs.TpMerchantAccountID;
import org.w3c.dom.Document;

public class ActionCreateSplitChargingSession extends AbstractAction {

	/**
	 * Only address is required; the description falls back to a default, and the other inputs come
	 * from helpers that are given the whole map.
	 */
	private final List<String> mandatoryData = new Vector<String> ();

	public ActionCreateSplitChargingSession() {
		super();
		mandatoryData.add("address");
	}

	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws java.lang.Exception {

		checkMandatoryVariables(mandatoryData, data);
		String sessionDescription = "ParlaySession";
		// Without sessionDescription the default ParlaySession is used, and only a debug line
		// records the fallback.
		if (data.containsKey("sessionDescription")) {
			sessionDescription = (String) data.get("sessionDescription");
		} else {
			parlay.logDebug(new Object[]{"The key <sessionDescription> is not found. Will use the default value (\"ParlaySession\") for the session description."});
		}
		TpMerchantAccountID merchantAccount = ParlayTpMerchantAccountID.createTpMerchantAccountID(data, parlay);
		// Unlike the single-address action, the address Document is turned into an array of
		// TpAddress, and the whole array goes both to the manager and to the request log.
		TpAddress[] addressSet = ParlayTpAddress.createAddressSet((Document) data.get("address"), parlay);
		TpCorrelationID correlationID = ParlayTpCorrelationID.createCorrelationID(0, data, parlay);

		// Logging happens before the remote call, so the request is on the result even if the
		// manager throws.
		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(logRequestData(sessionDescription, merchantAccount, addressSet, correlationID));
			} catch (Exception e) {
				result.setOutgoingTrafficData(errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		try {
			TpChargingSessionID chargingSession = parlay.ipChargingManager.createSplitChargingSession(parlay.ipAppChargingSession, sessionDescription, merchantAccount, addressSet, correlationID);
			// Marked OK right after the manager returns; an exception from the registration or
			// State steps below leaves the result already marked OK.
			result.markAsOK();
			if (result.shallLogDataInOut()) {
				try {
					result.setIncommingTrafficData(logResponseData(chargingSession));
				} catch (Exception e) {
					result.setIncommingTrafficData(errorMessage("Error writing response data: " + e.getMessage()));
				}
			}
			ParlaySessionHandler.getInstance().sessionCreated(chargingSession, result);
			State state = (State) result.getState();
			state.setTpChargingSessionID(chargingSession);
			// Request numbering for this session starts at the value the server chose, and later
			// credit actions draw their numbers from the same State.
			state.nextRequestNumber(chargingSession.RequestNumberFirstRequest);
		} catch (TpCommonExceptions e) {
			// Every Parlay exception is reduced to a plain Exception; only TpCommonExceptions also
			// keeps its ExceptionType code in the message.
			throw new Exception("ExceptionType: " + java.lang.Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_USER e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_ACCOUNT e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
		// false is returned once the session exists, in contrast to the credit actions, which
		// return true while their reply is outstanding.
		return false;
	}

	/**
	 * Same layout as the single-address request log, except for the action attribute and the
	 * address element, which ParlayTpAddress.toElement builds from the whole array.
	 */
	private String logRequestData(String sessionDescription, TpMerchantAccountID merchantAccount, TpAddress[] address, TpCorrelationID correlationID) throws java.lang.Exception {

		Document document = new com.sun.org.apache.xerces.internal.dom.DocumentImpl();

		// Build the root element
		org.w3c.dom.Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "createSplitChargingSession");
		document.appendChild(root);

		// sessionDescription
		org.w3c.dom.Element element = document.createElement("sessionDescription");
		element.setAttributeNS(null, "value", sessionDescription);
		root.appendChild(element);

		// merchantAccount
		element = document.createElement("TpMerchantAccountID");
		org.w3c.dom.Element element_temp = document.createElement("MerchantID");
		element_temp.setAttributeNS(null, "value", merchantAccount.MerchantID);
		element.appendChild(element_temp);

		element_temp = document.createElement("AccountID");
		element_temp.setAttributeNS(null, "value", java.lang.Integer.toString(merchantAccount.AccountID));
		element.appendChild(element_temp);
		root.appendChild(element);

		// address
		root.appendChild(ParlayTpAddress.toElement(address, document));

		// CorrelationID
		root.appendChild(ParlayTpCorrelationID.toElement(correlationID, document));
		return documentToString(document);
	}

	/**
	 * Writes the returned ChargingSessionID and RequestNumberFirstRequest into a ResponseData
	 * document as decimal values.
	 */
	private String logResponseData(TpChargingSessionID chargingSession) throws java.lang.Exception {

		Document document = new com.sun.org.apache.xerces.internal.dom.DocumentImpl();
		// Build the root element
		org.w3c.dom.Element root = document.createElement(Parlay.dataType.ResponseData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		document.appendChild(root);

		// TpChargingSessionID
		org.w3c.dom.Element element = document.createElement("TpChargingSessionID");
		org.w3c.dom.Element element_temp = document.createElement("ChargingSessionID");
		element_temp.setAttributeNS(null, "value", java.lang.Integer.toString(chargingSession.ChargingSessionID));
		element.appendChild(element_temp);
		element_temp = document.createElement("RequestNumberFirstRequest");
		element_temp.setAttributeNS(null, "value", java.lang.Integer.toString(chargingSession.RequestNumberFirstRequest));
		element.appendChild(element_temp);
		root.appendChild(element);
		return documentToString(document);
	}
}
