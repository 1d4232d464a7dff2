/*
 * Sends a Parlay reserveUnitReq for the session held in the Result's State, reserving volumes
 * rather than a money amount. exec converts the application description text, the charging
 * parameter document and the volumes document into CORBA types. It then takes a request number,
 * optionally logs the request as XML and calls the session reference. Conversion failures of the
 * two documents and the remote exceptions caught are rethrown as plain Exceptions with the cause
 * in the message.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpApplicationDescription;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingParameterSet;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpVolumeSet;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.P_INVALID_REQUEST_NUMBER;
import org.csapi.cs.P_INVALID_VOLUME;
import org.csapi.cs.TpApplicationDescription;
import org.csapi.cs.TpChargingParameter;
import org.csapi.cs.TpVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionReserveUnitReq extends AbstractAction {

	/**
	 * applicationDescriptionText, chargingParameterSet and volumes are required;
	 * applicationDescriptionAppInformation may be missing.
	 */
	private final List<String> mandatoryData = new Vector<String>();
	
	public ActionReserveUnitReq() {
		super();
		this.mandatoryData.add("applicationDescriptionText");
		this.mandatoryData.add("chargingParameterSet");
		this.mandatoryData.add("volumes");
	}

	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
		this.checkMandatoryVariables(this.mandatoryData, data);	
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		// Done before any conversion, so the handler has this Result for the session ID even if a
		// later step throws.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		
		String applicationDescriptionText = (String)data.get("applicationDescriptionText");
		// A missing applicationDescriptionAppInformation reaches the converter as null; exceptions
		// here propagate without the wrapping used for the documents below.
		TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText, (Document)data.get("applicationDescriptionAppInformation"));

		TpChargingParameter[] chargingParameters;
		try {
			chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document)data.get("chargingParameterSet"));
		} catch (Exception e) {
			throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
		}

		TpVolume[] volumes;
		try {
			// The volumes document becomes the array that is both sent and logged, so the log
			// shows what reserveUnitReq receives.
			volumes = ParlayTpVolumeSet.createTpVolumeSet((Document)data.get("volumes"));
		} catch (Exception e) {
			throw new Exception("Can not create TpVolumeSet: " + e.getMessage());
		}

		// Drawn only after all conversions succeed, so failed input throws before a number is
		// drawn from the state.
		int requestNumber = state.nextRequestNumber();
		
		// A failure while building the log text is stored as traffic data and the request is still
		// sent.
		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(this.logRequestData(sessionID, applicationDescription, chargingParameters, volumes, requestNumber));
			} catch (Exception e) {
				result.setOutgoingTrafficData(this.errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		try {
			state.getSessionReference().reserveUnitReq(sessionID, applicationDescription, chargingParameters, volumes, requestNumber);
			return true;
		} catch (TpCommonExceptions e) {
			// The rethrown message keeps only the detail fields; exceptions not listed here pass
			// through unchanged.
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_SESSION_ID e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_VOLUME e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_REQUEST_NUMBER e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
	}

	/**
	 * Builds the XML log: date and action=reserveUnitReq on the root, then TpSessionID,
	 * application description, charging parameters, the volume set named volumes, and
	 * requestNumber, matching the argument order of reserveUnitReq.
	 */
	private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters, TpVolume[] volumes, int requestNumber) throws Exception {
		Document document = new DocumentImpl();
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "reserveUnitReq");
		document.appendChild(root);
	
		Element element = document.createElement("TpSessionID");
		element.setAttributeNS(null, "value", Integer.toString(sessionID));
		root.appendChild(element);
		root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, document));
		root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, document));
		root.appendChild(ParlayTpVolumeSet.toElement(volumes, document, "volumes"));
		element = document.createElement("requestNumber");
		element.setAttributeNS(null, "value", Integer.toString(requestNumber));
		root.appendChild(element);
	
		return this.documentToString(document);
	}

	
}
