/*
 * Builds the arguments of a directDebitAmountReq call from the action's data map and sends it on
 * the charging session held in the result's State. exec first checks the mandatory keys and
 * registers the result with ParlaySessionHandler under the session ID. It then turns the text and
 * XML inputs into the CORBA structures, draws a request number, optionally logs the request as
 * XML, and finally makes the remote call. A failure in building a parameter or on the remote side
 * leaves exec as a plain Exception whose message carries the underlying detail.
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

public class ActionDirectDebitAmountReq extends AbstractAction 
{
	/**
	 * Keys that checkMandatoryVariables is asked to look for in the data map; they are filled once
	 * in the constructor.
	 */
	private final List<String> mandatoryData = new Vector<String>();

	public ActionDirectDebitAmountReq() 
	{
		super();
		
		mandatoryData.add("amount");
		mandatoryData.add("currency");
		mandatoryData.add("applicationDescriptionText");
		mandatoryData.add("chargingParameterSet");
	}
	
	@Override
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception 
	{
		// Runs before anything reads the map. applicationDescriptionAppInformation is not in the
		// list, so it may be absent and reach createTpApplicationDescription as null.
		checkMandatoryVariables(mandatoryData, data);

		State state = (State) result.getState();
		int sessionID = state.getSessionID(); 
		// The result is registered before the request goes out; the getter actions in this package
		// do not register theirs.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		
		String applicationDescriptionText = (String) data.get("applicationDescriptionText");
		
		TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText, (Document) data.get("applicationDescriptionAppInformation"));
		
		TpChargingParameter[] chargingParameters;
		try 
		{
			// The parameter set arrives as a DOM Document, not as text. On failure only the
			// message of the cause is kept, behind a fixed prefix.
			chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document)data.get("chargingParameterSet"));
		} 
		catch (Exception e) 
		{
			throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
		}

		String currency = (String) data.get("currency");

		TpAmount tpAmount;
		try
		{
			// The amount arrives as a string and is paired with the currency string into the
			// TpChargingPrice built below.
			tpAmount = ParlayTpAmount.createTpAmount((String)data.get("amount"));
		}
		catch (Exception e)
		{
			throw new Exception("Can not create TpAmount: " + e.getMessage());
		}
		TpChargingPrice amount = ParlayTpChargingPrice.createTpChargingPrice(currency, tpAmount);
		// Drawn only after every parameter has been built. The same value goes into the log and
		// into the call, so the logged number matches the one sent.
		int requestNumber = state.nextRequestNumber();
		// A failure while logging becomes an error text in the outgoing traffic data and does not
		// stop the request.
		if (result.shallLogDataInOut())
		{
			try
			{
				result.setOutgoingTrafficData(logRequestData(sessionID, applicationDescription, chargingParameters, amount, requestNumber));
			}
			catch (Exception e) 
			{
				result.setOutgoingTrafficData(errorMessage("Error writing request data: " + e.getMessage())); 
			}
		}

		try 
		{
			// Returns true only when the remote call returns without exception. Each CORBA
			// exception becomes a plain Exception; only TpCommonExceptions adds its ExceptionType
			// code, the others keep just their ExtraInformation text.
			state.getSessionReference().directDebitAmountReq(sessionID, applicationDescription, chargingParameters, amount, requestNumber);
		
			return true;
		} 
		catch (TpCommonExceptions e) 
		{
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", " + "ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_SESSION_ID e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_AMOUNT e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_CURRENCY e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_REQUEST_NUMBER e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
	}
	
	/**
	 * Serialises the request as XML: a root named after the RequestData data type with datestamp
	 * and action attributes, then one child per call argument in call order. For session 7 and
	 * request number 3 the first child is TpSessionID with value "7", the last is requestNumber
	 * with value "3", and the price element is named amount.
	 */
	private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters, TpChargingPrice amount, int requestNumber) throws Exception
	{
		Document document = new DocumentImpl(); 
		Element element;
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null,"datestamp",DateUtil.getDate());
		root.setAttributeNS(null,"action", "directDebitAmountReq");
		document.appendChild(root);
		
		element = document.createElement("TpSessionID");
		element.setAttributeNS(null,"value",Integer.toString(sessionID));
		root.appendChild(element);
		
		root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, document));

		root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, document));

		root.appendChild(ParlayTpChargingPrice.toElement(amount, document, "amount"));

		element = document.createElement("requestNumber");
		element.setAttributeNS(null,"value",Integer.toString(requestNumber));
		root.appendChild(element);
		
		return documentToString(document);
	}
}
