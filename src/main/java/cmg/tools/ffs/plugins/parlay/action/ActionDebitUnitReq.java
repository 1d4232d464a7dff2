/*
 * Sends a debitUnitReq, a volume-based debit, on the Parlay session held in the Result's State.
 * exec validates the mandatory keys, registers the Result with the ParlaySessionHandler under the
 * session ID, and builds the application description, a TpVolume array from a DOM document and the
 * close-reservation flag. It then reserves the next request number, optionally logs the request as
 * XML and calls the session. Parlay exceptions are rewrapped as plain Exceptions.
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

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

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
import org.w3c.dom.Element;

public class ActionDebitUnitReq extends AbstractAction {

    /**
     * applicationDescriptionAppInformation is optional and is not checked here.
     */
    private final List<String> mandatoryData = new Vector<String>();

    public ActionDebitUnitReq() {
        mandatoryData.add("applicationDescriptionText");
        mandatoryData.add("volumes");
        mandatoryData.add("closeReservation");
    }

    /**
     * Returns true only after debitUnitReq completes. All failures surface as exceptions.
     */
    @Override
    public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
        this.checkMandatoryVariables(mandatoryData, data);
        State state = (State) result.getState();
        int sessionID = state.getSessionID();
        // Done before the request goes out, keyed by the session ID that the request carries.
        ParlaySessionHandler.getInstance().setResult(sessionID, result);

        String applicationDescriptionText = (String) data.get("applicationDescriptionText");
        Document applicationDescriptionAppInformation = (Document) data.get("applicationDescriptionAppInformation");
        TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(
                applicationDescriptionText, applicationDescriptionAppInformation);

        TpVolume[] volumes;
        // The Document cast is inside the try, so a volumes value of the wrong type is also
        // reported as "Can not create TpVolumeSet" with the cast error's message.
        try {
            volumes = ParlayTpVolumeSet.createTpVolumeSet((Document) data.get("volumes"));
        } catch (Exception e) {
            throw new Exception("Can not create TpVolumeSet: " + e.getMessage());
        }

        String closeReservationValue = (String) data.get("closeReservation");
        // The String cast is outside any try, so a non-string value propagates as a raw
        // ClassCastException.
        boolean closeReservation = ParlayTpBoolean.createTpBoolean(closeReservationValue);

        // Taken before logging so the logged and sent request numbers are the same value.
        int requestNumber = state.nextRequestNumber();

        // A failure while writing the log replaces the traffic data with an error message, and the
        // request is still sent.
        if (result.shallLogDataInOut()) {
            try {
                result.setOutgoingTrafficData(this.logRequestData(sessionID, applicationDescription, volumes, closeReservation, requestNumber));
            } catch (Exception e) {
                result.setOutgoingTrafficData((errorMessage("Error writing request data: " + e.getMessage())));
            }
        }

        try {
            state.getSessionReference().debitUnitReq(sessionID, applicationDescription, volumes, closeReservation, requestNumber);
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
     * Serialises the request arguments, in call order, under a RequestData root marked
     * action="debitUnitReq". For example, closeReservation false and request 4 give
     * closeReservation value="false" and requestNumber value="4" after the volumes element.
     */
    private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpVolume[] volumes,
            boolean closeReservation, int requestNumber) throws Exception {
        Document doc = new DocumentImpl();
        Element root = doc.createElement(Parlay.dataType.RequestData.toString());
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        root.setAttributeNS(null, "action", "debitUnitReq");
        doc.appendChild(root);
        Element el = doc.createElement("TpSessionID");
        el.setAttributeNS(null, "value", Integer.toString(sessionID));
        root.appendChild(el);
        root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, doc));
        root.appendChild(ParlayTpVolumeSet.toElement(volumes, doc, "volumes"));
        el = doc.createElement("closeReservation");
        el.setAttributeNS(null, "value", Boolean.toString(closeReservation));
        root.appendChild(el);
        el = doc.createElement("requestNumber");
        el.setAttributeNS(null, "value", Integer.toString(requestNumber));
        root.appendChild(el);
        return this.documentToString(doc);
    }

}
