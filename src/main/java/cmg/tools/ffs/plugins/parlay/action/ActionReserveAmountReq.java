/*
 * Sends a Parlay reserveAmountReq for the session held in the Result's State, reserving an amount
 * between a preferred and a minimum price. exec turns the string and DOM inputs from the data map
 * into the CORBA types: an application description, the charging parameters and two
 * currency-and-amount prices. It then takes a request number, optionally logs the full request as
 * XML and calls the session reference. Each wrapped conversion failure and each remote exception
 * caught is rethrown as a plain Exception whose message carries the cause.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpAmount;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpApplicationDescription;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingParameterSet;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingPrice;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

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
import org.csapi.cs.TpChargingParameter;
import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionReserveAmountReq extends AbstractAction {

	/**
	 * Six keys must be present; applicationDescriptionAppInformation is optional and is read
	 * without a check.
	 */
	private final List<String> mandatoryData = new Vector<String>();
	
	public ActionReserveAmountReq() {
		super();
		this.mandatoryData.add("applicationDescriptionText");
		this.mandatoryData.add("chargingParameterSet");
		this.mandatoryData.add("preferredAmount");
		this.mandatoryData.add("preferredCurrency");
		this.mandatoryData.add("minimumAmount");
		this.mandatoryData.add("minimumCurrency");
	}

	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
		this.checkMandatoryVariables(this.mandatoryData, data);
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		// Registered before any conversion, so the handler holds this Result even when a later
		// step throws.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		
		String applicationDescriptionText = (String)data.get("applicationDescriptionText");
		// If applicationDescriptionAppInformation is absent, data.get gives null and that null is
		// passed on; an exception from this conversion is not wrapped like the ones below.
		TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText, (Document)data.get("applicationDescriptionAppInformation"));

		TpChargingParameter[] chargingParameters;
		try {
			chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document)data.get("chargingParameterSet"));
		} catch (Exception e) {
			throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
		}
				
		// Each price pairs a currency with an amount parsed from text; the preferred price is
		// built before tpAmount is reused for the minimum, and reassigning the local does not
		// alter the object already handed to the first price.
		String currency = (String)data.get("preferredCurrency");
		TpAmount tpAmount;
		try {
			tpAmount = ParlayTpAmount.createTpAmount((String)data.get("preferredAmount"));
		} catch (Exception e) {
			throw new Exception("Can not create TpAmount: " + e.getMessage());
		}
		TpChargingPrice preferredAmount = ParlayTpChargingPrice.createTpChargingPrice(currency, tpAmount);
		
		currency = (String)data.get("minimumCurrency");
		try {
			tpAmount = ParlayTpAmount.createTpAmount((String)data.get("minimumAmount"));
		} catch (Exception e) {
			throw new Exception("Can not create TpAmount: " + e.getMessage());
		}
		TpChargingPrice minimumAmount = ParlayTpChargingPrice.createTpChargingPrice(currency, tpAmount);
		
		// Taken only after every input has been converted, so a conversion failure throws before a
		// number is drawn from the state, and the logged and sent numbers are the same.
		int requestNumber = state.nextRequestNumber();

		// Logging failures are recorded as traffic data and do not stop the request.
		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(this.logRequestData(sessionID, applicationDescription, chargingParameters, preferredAmount, minimumAmount, requestNumber));
			} catch (Exception e) {
				result.setOutgoingTrafficData(this.errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		try {
			state.getSessionReference().reserveAmountReq(sessionID, applicationDescription, chargingParameters, preferredAmount, minimumAmount, requestNumber);
			return true;
		} catch (TpCommonExceptions e) {
			// Four specific Parlay exceptions are caught; for all but TpCommonExceptions only
			// ExtraInformation is kept, so the message no longer tells which of them was raised.
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_SESSION_ID e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_AMOUNT e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_CURRENCY e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_REQUEST_NUMBER e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
	}

	/**
	 * Writes the request in the order of the reserveAmountReq arguments: TpSessionID, application
	 * description, charging parameter set, the two prices under the element names preferredAmount
	 * and minimumAmount, and requestNumber.
	 */
	private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters, TpChargingPrice preferredAmount, TpChargingPrice minimumAmount, int requestNumber) throws Exception {
		Document document = new DocumentImpl();
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "reserveAmountReq");
		document.appendChild(root);
	
		Element element = document.createElement("TpSessionID");
		element.setAttributeNS(null, "value", Integer.toString(sessionID));
		root.appendChild(element);
		root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, document));
		root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, document));
		root.appendChild(ParlayTpChargingPrice.toElement(preferredAmount, document, "preferredAmount"));
		root.appendChild(ParlayTpChargingPrice.toElement(minimumAmount, document, "minimumAmount"));
		element = document.createElement("requestNumber");
		element.setAttributeNS(null, "value", Integer.toString(requestNumber));
		root.appendChild(element);
	
		return this.documentToString(document);
	}
	
	
	
}
