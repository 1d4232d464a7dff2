/*
 * Asks the server to credit a money amount within the charging session held in the result's State.
 * exec checks the four required keys, registers the result with the session handler under the
 * session ID, and builds the application description, the priced amount, the closeReservation flag
 * and the next request number. It logs the request when asked, then sends creditAmountReq through
 * the State's session reference. exec returns true without marking the result OK, and the Parlay
 * exceptions from the send are rethrown as plain Exceptions.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpAmount;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpApplicationDescription;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpBoolean;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingPrice;
import cmg.tools.ffs.util.DateUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.csapi.P_INVALID_AMOUNT;
import org.csapi.P_INVALID_CURRENCY;
import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.P_INVALID_REQUEST_NUMBER;
import org.csapi.cs.TpAmount;
import org.csapi.cs.TpApplicationDescription;
import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;

/**
 * Wrapper class for the Parlay interface
 * <br><code>void creditAmountReq(in TpSessionID sessionID, in TpApplicationDescription applicationDescription, in TpChargingPrice amount, in boolean closeReservation, in TpRequestNumber requestNumber) raises (TpCommonExceptions, P_INVALID_SESSION_ID, P_INVALID_AMOUNT, P_INVALID_CURRENCY, P_INVALID_REQUEST_NUMBER);</code>
 *
 */
public class ActionCreditAmountReq extends AbstractAction {

	/**
	 * Required keys; applicationDescriptionAppInformation is optional and is read separately
	 * below.
	 */
	private List<String> mandatoryData = new Vector<String> ();

	public ActionCreditAmountReq() {
		mandatoryData.add("applicationDescriptionText");
		mandatoryData.add("amount");
		mandatoryData.add("currency");
		mandatoryData.add("closeReservation");
	}

	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws java.lang.Exception {

		checkMandatoryVariables(mandatoryData, data);
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		// The result is registered before the request is built or sent, so it is in place even
		// when building the request fails afterwards.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		//	Create the-non mandatory part of the TpApplicationDescription
		Document document = (Document) data.get("applicationDescriptionAppInformation");
		TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription((String) data.get("applicationDescriptionText"), document);
		//	currency
		String currency = (String) data.get("currency");
		TpAmount tpAmount;
		try {
			// The amount is parsed from text, and any failure is rethrown with the prefix Can not
			// create TpAmount so the message names the bad input.
			tpAmount = ParlayTpAmount.createTpAmount((String) data.get("amount"));
		} catch (java.lang.Exception e) {
			throw new Exception("Can not create TpAmount: " + e.getMessage());
		}
		// The currency text is passed through as given; only the amount is parsed.
		TpChargingPrice amount = ParlayTpChargingPrice.createTpChargingPrice(currency, tpAmount);
		//	closeReservation
		boolean closeReservation = ParlayTpBoolean.createTpBoolean((String) data.get("closeReservation"));
		//	requestNumber;
		int requestNumber = state.nextRequestNumber();

		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(logRequestData(sessionID, applicationDescription, amount, closeReservation, requestNumber));
			} catch (Exception e) {
				result.setOutgoingTrafficData(errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		try {
			// The send goes through the session reference kept in State, not the charging manager
			// used to create sessions.
			state.getSessionReference().creditAmountReq(sessionID, applicationDescription, amount, closeReservation, requestNumber);
			// Does not mark action as OK! Wait for the response from the SCS.
		} catch (TpCommonExceptions e) {
			// Each Parlay exception is flattened to its ExtraInformation text, with the
			// ExceptionType code added for TpCommonExceptions.
			throw new Exception("ExceptionType: " + java.lang.Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_SESSION_ID e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_AMOUNT e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_CURRENCY e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_REQUEST_NUMBER e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
		// true rather than the create actions' false, since the outcome of this request is only
		// known once the server answers.
		return true;
	}

	/**
	 * Records the session ID, the description, the price under the element name amount, the flag
	 * as true or false, and the request number, in the same order as the creditAmountReq
	 * arguments.
	 */
	private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingPrice amount, boolean closeReservation, int requestNumber) throws java.lang.Exception {

		Document document = new com.sun.org.apache.xerces.internal.dom.DocumentImpl();

		// Build the root element
		org.w3c.dom.Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "creditAmountReq");
		document.appendChild(root);

		// sessionID
		org.w3c.dom.Element element = document.createElement("TpSessionID");
		element.setAttributeNS(null, "value", java.lang.Integer.toString(sessionID));
		root.appendChild(element);

		// applicationDescription
		root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, document));

		// amount
		root.appendChild(ParlayTpChargingPrice.toElement(amount, document, "amount"));

		// closeReservation
		element = document.createElement("closeReservation");
		element.setAttributeNS(null, "value", java.lang.Boolean.toString(closeReservation));
		root.appendChild(element);

		// requestNumber
		element = document.createElement("requestNumber");
		element.setAttributeNS(null, "value", java.lang.Integer.toString(requestNumber));
		root.appendChild(element);

		return documentToString(document);
	}
}
