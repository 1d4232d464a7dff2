/*
 * Asks the server to credit a set of volumes within the charging session held in the result's
 * State. exec checks the three required keys, registers the result with the session handler under
 * the session ID, and builds the application description, the volume array and the
 * closeReservation flag. It draws the next request number, logs the request when asked, and sends
 * creditUnitReq through the State's session reference. exec returns true without marking the
 * result OK, and Parlay exceptions are rethrown as plain Exceptions.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpApplicationDescription;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpBoolean;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpVolumeSet;
import cmg.tools.ffs.util.DateUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.P_INVALID_REQUEST_NUMBER;
import org.csapi.cs.P_INVALID_VOLUME;
import org.csapi.cs.TpApplicationDescription;
import org.csapi.cs.TpVolume;
import org.w3c.dom.Document;

/**
 * Wrapper class for the Parlay interface
 * <br><code>void creditUnitReq(in TpSessionID sessionID, in TpApplicationDescription applicationDescription, in TpVolumeSet volumes, in boolean closeReservation, in TpRequestNumber requestNumber) raises (TpCommonExceptions, P_INVALID_SESSION_ID, P_INVALID_VOLUME, P_INVALID_REQUEST_NUMBER);</code>
 *
 */

public class ActionCreditUnitReq extends AbstractAction {

	/**
	 * Required keys; the application information document is optional and may be absent.
	 */
	private final List<String> mandatoryData = new Vector<String> ();

	public ActionCreditUnitReq() {
		mandatoryData.add("applicationDescriptionText");
		mandatoryData.add("volumes");
		mandatoryData.add("closeReservation");
	}

	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws java.lang.Exception {

		checkMandatoryVariables(mandatoryData, data);
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		// Registered first, so this result is set for the session before any of the request
		// building below can fail.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		String applicationDescriptionText = (String) data.get("applicationDescriptionText");
		//	Create the-non mandatory part of the TpApplicationDescription
		TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText, (Document) data.get("applicationDescriptionAppInformation"));

		TpVolume[] volumes;
		try {
			// The volumes entry must be a DOM Document. Any parsing failure is rethrown with the
			// prefix Can not create TpVolumeSet.
			volumes = ParlayTpVolumeSet.createTpVolumeSet((Document) data.get("volumes"));
		} catch (java.lang.Exception e) {
			throw new Exception("Can not create TpVolumeSet: " + e.getMessage());
		}
		//	closeReservation
		boolean closeReservation = ParlayTpBoolean.createTpBoolean((String) data.get("closeReservation"));

		//	requestNumber;
		int requestNumber = state.nextRequestNumber();

		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(logRequestData(sessionID, applicationDescription, volumes, closeReservation, requestNumber));
			} catch (Exception e) {
				result.setOutgoingTrafficData(errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		try {
			state.getSessionReference().creditUnitReq(sessionID, applicationDescription, volumes, closeReservation, requestNumber);
			// Does not mark action as OK! Wait for the response from the SCS.
		} catch (TpCommonExceptions e) {
			// Only TpCommonExceptions keeps its ExceptionType code; the other Parlay exceptions
			// keep just their ExtraInformation text.
			throw new Exception("ExceptionType: " + java.lang.Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_SESSION_ID e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_VOLUME e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_REQUEST_NUMBER e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
		// Returns true while the server's answer is still due, unlike the create actions, which
		// return false.
		return true;
	}

	/**
	 * Mirrors the amount request log but writes the volume array under the element name volumes in
	 * place of a price.
	 */
	private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpVolume[] volumes, boolean closeReservation, int requestNumber) throws java.lang.Exception {

		Document document = new com.sun.org.apache.xerces.internal.dom.DocumentImpl();

		// Build the root element
		org.w3c.dom.Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "creditUnitReq");
		document.appendChild(root);

		// sessionID
		org.w3c.dom.Element element = document.createElement("TpSessionID");
		element.setAttributeNS(null, "value", java.lang.Integer.toString(sessionID));
		root.appendChild(element);

		// applicationDescription
		root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, document));

		// volumes
		root.appendChild(ParlayTpVolumeSet.toElement(volumes, document, "volumes"));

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
