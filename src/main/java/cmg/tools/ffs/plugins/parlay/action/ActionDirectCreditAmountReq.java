/*
 * Sends a directCreditAmountReq, which credits a currency amount, on the Parlay session kept in
 * the Result's State. exec checks the required keys, registers the Result with the
 * ParlaySessionHandler, and builds a charging parameter array from a DOM document and a
 * TpChargingPrice from the currency and amount strings. It then draws a request number, optionally
 * logs the request as XML and calls the session. Unlike the debit actions it sends no
 * close-reservation flag, and Parlay exceptions are rewrapped as plain Exceptions.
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

public class ActionDirectCreditAmountReq extends AbstractAction {

    /**
     * Required keys for exec. applicationDescriptionAppInformation is not required and may be
     * missing from the map.
     */
    private final List<String> mandatoryData = new Vector<String>();

    public ActionDirectCreditAmountReq() {
        mandatoryData.add("amount");
        mandatoryData.add("currency");
        mandatoryData.add("applicationDescriptionText");
        mandatoryData.add("chargingParameterSet");
    }

    /**
     * Returns true when the credit call completes. Every shown failure throws, so false is never
     * returned.
     */
    @Override
    public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
        this.checkMandatoryVariables(mandatoryData, data);
        State state = (State) result.getState();
        int sessionID = state.getSessionID();
        // The Result is handed to the session handler under this session ID before the request is
        // issued.
        ParlaySessionHandler.getInstance().setResult(sessionID, result);

        String applicationDescriptionText = (String) data.get("applicationDescriptionText");
        Document applicationDescriptionAppInformation = (Document) data.get("applicationDescriptionAppInformation");
        TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText,
                applicationDescriptionAppInformation);

        TpChargingParameter[] chargingParameters;
        // The Document cast is inside the try, so a wrong-typed chargingParameterSet is reported
        // with the "Can not create TpChargingParameterSet" prefix.
        try {
            chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document) data.get("chargingParameterSet"));
        } catch (Exception e) {
            throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
        }

        // Read before the amount is parsed. If parsing fails, the currency is never used.
        String currency = (String) data.get("currency");
        TpAmount tpAmount;
        // A non-string or unparsable amount is reported as "Can not create TpAmount" followed by
        // the cause's message.
        try {
            String amount = (String) data.get("amount");
            tpAmount = ParlayTpAmount.createTpAmount(amount);
        } catch (Exception e) {
            throw new Exception("Can not create TpAmount: " + e.getMessage());
        }
        // amount is reused as the name of the combined price, which is the value that is logged
        // and sent.
        TpChargingPrice amount = ParlayTpChargingPrice.createTpChargingPrice(currency, tpAmount);

        // One number serves both the log and the call, so the two always agree.
        int requestNumber = state.nextRequestNumber();

        // Logging errors are kept as the outgoing traffic data instead of aborting, so the credit
        // request is still sent.
        if (result.shallLogDataInOut()) {
            try {
                result.setOutgoingTrafficData(this.logRequestData(sessionID, applicationDescription, chargingParameters, amount, requestNumber));
            } catch (Exception e) {
                result.setOutgoingTrafficData((errorMessage("Error writing request data: " + e.getMessage())));
            }
        }

        try {
            state.getSessionReference().directCreditAmountReq(sessionID, applicationDescription, chargingParameters, amount, requestNumber);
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
     * Produces the RequestData log with action="directCreditAmountReq". Its children follow the
     * call's argument order: session ID, description, charging parameters, the price as "amount",
     * then requestNumber. For session 5 and request 2 this gives TpSessionID value="5" and
     * requestNumber value="2".
     */
    private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
            TpChargingPrice amount, int requestNumber) throws Exception {
        Document doc = new DocumentImpl();
        Element root = doc.createElement(Parlay.dataType.RequestData.toString());
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        root.setAttributeNS(null, "action", "directCreditAmountReq");
        doc.appendChild(root);
        Element el = doc.createElement("TpSessionID");
        el.setAttributeNS(null, "value", Integer.toString(sessionID));
        root.appendChild(el);
        root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, doc));
        root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, doc));
        root.appendChild(ParlayTpChargingPrice.toElement(amount, doc, "amount"));
        el = doc.createElement("requestNumber");
        el.setAttributeNS(null, "value", Integer.toString(requestNumber));
        root.appendChild(el);
        return this.documentToString(doc);
    }

}
