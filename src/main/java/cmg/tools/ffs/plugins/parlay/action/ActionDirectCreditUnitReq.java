/*
 * Sends a directCreditUnitReq, which credits volumes, on the Parlay session kept in the Result's
 * State. exec checks the required keys, registers the Result with the ParlaySessionHandler, and
 * builds the application description plus charging parameter and volume arrays from two DOM
 * documents. It then takes the next request number, optionally logs the request as XML and calls
 * the session. Parlay exceptions from the call are rewrapped as plain Exceptions.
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

public class ActionDirectCreditUnitReq extends AbstractAction {

    /**
     * Required keys for exec. The optional applicationDescriptionAppInformation is not checked.
     */
    private final List<String> mandatoryData = new Vector<String>();

    public ActionDirectCreditUnitReq() {
        mandatoryData.add("applicationDescriptionText");
        mandatoryData.add("chargingParameterSet");
        mandatoryData.add("volumes");
    }

    /**
     * Returns true once directCreditUnitReq completes. Failures are reported only as thrown
     * exceptions.
     */
    @Override
    public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
        this.checkMandatoryVariables(mandatoryData, data);
        State state = (State) result.getState();
        int sessionID = state.getSessionID();
        // The Result is stored under the session ID ahead of the request.
        ParlaySessionHandler.getInstance().setResult(sessionID, result);

        String applicationDescriptionText = (String) data.get("applicationDescriptionText");
        Document applicationDescriptionAppInformation = (Document) data.get("applicationDescriptionAppInformation");
        TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(
                applicationDescriptionText, applicationDescriptionAppInformation);

        TpChargingParameter[] chargingParameters;
        // Charging parameters and volumes are parsed in separate try blocks, so the error prefix
        // names the document that failed. The charging parameters are tried first, so when both
        // are bad only that error is reported.
        try {
            chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document) data.get("chargingParameterSet"));
        } catch (Exception e) {
            throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
        }

        TpVolume[] volumes;
        try {
            // The Document cast is inside the try, so a volumes value of the wrong type gets the
            // "Can not create TpVolumeSet" prefix.
            volumes = ParlayTpVolumeSet.createTpVolumeSet((Document) data.get("volumes"));
        } catch (Exception e) {
            throw new Exception("Can not create TpVolumeSet: " + e.getMessage());
        }

        // Drawn only after both parses succeed, so a parse failure takes no number. The same value
        // is logged and sent.
        int requestNumber = state.nextRequestNumber();

        // A logging error is saved as the outgoing traffic data, and the request still goes out.
        if (result.shallLogDataInOut()) {
            try {
                result.setOutgoingTrafficData(this.logRequestData(sessionID, applicationDescription, chargingParameters, volumes, requestNumber));
            } catch (Exception e) {
                result.setOutgoingTrafficData((errorMessage("Error writing request data: " + e.getMessage())));
            }
        }

        try {
            state.getSessionReference().directCreditUnitReq(sessionID, applicationDescription, chargingParameters, volumes, requestNumber);
            return true;
        } catch (TpCommonExceptions e) {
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
     * Writes a RequestData document with action="directCreditUnitReq" and children in call order:
     * session ID, description, charging parameters, volumes, then requestNumber. For example,
     * request 6 ends with requestNumber value="6".
     */
    private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
            TpVolume[] volumes, int requestNumber) throws Exception {
        Document doc = new DocumentImpl();
        Element root = doc.createElement(Parlay.dataType.RequestData.toString());
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        root.setAttributeNS(null, "action", "directCreditUnitReq");
        doc.appendChild(root);
        Element el = doc.createElement("TpSessionID");
        el.setAttributeNS(null, "value", Integer.toString(sessionID));
        root.appendChild(el);
        root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, doc));
        root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, doc));
        root.appendChild(ParlayTpVolumeSet.toElement(volumes, doc, "volumes"));
        el = doc.createElement("requestNumber");
        el.setAttributeNS(null, "value", Integer.toString(requestNumber));
        root.appendChild(el);
        return this.documentToString(doc);
    }

}
