/*
 * Sends a debitAmountReq on the Parlay charging session held in the Result's State, using string
 * and DOM values from the action's data map. exec checks the mandatory keys and hands the Result
 * to the ParlaySessionHandler singleton under the session ID. It then converts the inputs into a
 * TpApplicationDescription, a TpChargingPrice and a boolean, takes the next request number,
 * optionally logs the request as XML and makes the call. Parlay exceptions from the call are
 * rethrown as plain Exceptions that carry their ExtraInformation text.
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
import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionDebitAmountReq extends AbstractAction {

    /**
     * Keys passed to checkMandatoryVariables at the start of exec.
     * applicationDescriptionAppInformation is not listed, so it may be absent and whatever the map
     * returns for it is passed on.
     */
    private final List<String> mandatoryData = new Vector<String>();

    public ActionDebitAmountReq() {
        mandatoryData.add("applicationDescriptionText");
        mandatoryData.add("amount");
        mandatoryData.add("currency");
        mandatoryData.add("closeReservation");
    }

    /**
     * Returns true once the session call completes. Every failure path shown ends in a thrown
     * Exception, so this method never returns false.
     */
    @Override
    public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
        this.checkMandatoryVariables(mandatoryData, data);
        State state = (State) result.getState();
        int sessionID = state.getSessionID();
        // The Result is handed over before anything is sent, keyed by the same session ID that the
        // request uses.
        ParlaySessionHandler.getInstance().setResult(sessionID, result);

        String applicationDescriptionText = (String) data.get("applicationDescriptionText");
        Document applicationDescriptionAppInformation = (Document) data.get("applicationDescriptionAppInformation");
        TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText,
                applicationDescriptionAppInformation);

        TpAmount tpAmount;
        // The String cast sits inside the try, so a non-string amount is reported with the same
        // "Can not create TpAmount" prefix as an unparsable one.
        try {
            String amount = (String) data.get("amount");
            tpAmount = ParlayTpAmount.createTpAmount(amount);
        } catch (Exception e) {
            throw new Exception("Can not create TpAmount: " + e.getMessage());
        }

        String currency = (String) data.get("currency");
        // The local name amount now refers to the combined currency-and-amount price, not to the
        // raw string read above.
        TpChargingPrice amount = ParlayTpChargingPrice.createTpChargingPrice(currency, tpAmount);

        String closeReservationValue = (String) data.get("closeReservation");
        boolean closeReservation = ParlayTpBoolean.createTpBoolean(closeReservationValue);

        // Drawn once and used for both the log and the call, so the logged requestNumber matches
        // the one sent.
        int requestNumber = state.nextRequestNumber();

        // A logging failure is stored as the outgoing traffic data and does not stop the request
        // from being sent.
        if (result.shallLogDataInOut()) {
            try {
                result.setOutgoingTrafficData(this.logRequestData(sessionID, applicationDescription, amount, closeReservation, requestNumber));
            } catch (Exception e) {
                result.setOutgoingTrafficData((errorMessage("Error writing request data: " + e.getMessage())));
            }
        }

        try {
            state.getSessionReference().debitAmountReq(sessionID, applicationDescription, amount, closeReservation, requestNumber);
            return true;
        } catch (TpCommonExceptions e) {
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
     * Builds a RequestData document whose children follow the call's argument order and returns it
     * as a string through documentToString. For example, session 7, closeReservation true and
     * request 3 give a root with action="debitAmountReq" that holds TpSessionID value="7", the
     * description, amount, closeReservation value="true" and requestNumber value="3".
     */
    private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingPrice amount,
            boolean closeReservation, int requestNumber) throws Exception {
        Document doc = new DocumentImpl();
        Element root = doc.createElement(Parlay.dataType.RequestData.toString());
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        root.setAttributeNS(null, "action", "debitAmountReq");
        doc.appendChild(root);
        Element el = doc.createElement("TpSessionID");
        el.setAttributeNS(null, "value", Integer.toString(sessionID));
        root.appendChild(el);
        root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, doc));
        root.appendChild(ParlayTpChargingPrice.toElement(amount, doc, "amount"));
        el = doc.createElement("closeReservation");
        el.setAttributeNS(null, "value", Boolean.toString(closeReservation));
        root.appendChild(el);
        el = doc.createElement("requestNumber");
        el.setAttributeNS(null, "value", Integer.toString(requestNumber));
        root.appendChild(el);
        return this.documentToString(doc);
    }

}
