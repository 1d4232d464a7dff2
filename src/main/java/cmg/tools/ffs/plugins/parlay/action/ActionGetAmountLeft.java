/*
 * Calls getAmountLeft on the charging session held in the result's State and records the returned
 * price only in the result's log data. exec optionally logs the request, makes the call, marks the
 * result OK and, when logging is on, stores the price as incoming traffic data. It reads nothing
 * from the data map and does not register the result with ParlaySessionHandler.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingPrice;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.Map;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.IpChargingSession;
import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionGetAmountLeft extends AbstractAction
{
	@Override
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result)
			throws Exception
	{
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		
		// A logging failure becomes an error text and does not stop the query.
		if (result.shallLogDataInOut())
		{
			try
			{
				result.setOutgoingTrafficData(logRequestData(sessionID));
			}
			catch (Exception e)
			{
				result.setOutgoingTrafficData(errorMessage("Error writing request data: " + e.getMessage()));
			}
		}
		
		IpChargingSession chargingSession = state.getSessionReference();

		try
		{
			TpChargingPrice amountLeft = chargingSession.getAmountLeft(sessionID);
			// Reached only when getAmountLeft returned without exception. A later failure to log
			// the response does not undo this mark.
			result.markAsOK();

			if (result.shallLogDataInOut())
			{
				try
				{
					result.setIncommingTrafficData(logResponseData(amountLeft));
				}
				catch (Exception e)
				{
					result.setIncommingTrafficData(errorMessage("Error writing response data: " + e.getMessage()));
				}
			}
		}
		catch (TpCommonExceptions e)
		{
			String message = "ExceptionType: "
					+ Integer.toString(e.ExceptionType) + ", "
					+ "ExtraInformation: " + e.ExtraInformation;
			throw new Exception(message);
		}
		catch (P_INVALID_SESSION_ID e)
		{
			String message = "ExtraInformation: " + e.ExtraInformation;
			throw new Exception(message);
		}

		// Reached only on success, yet exec returns false here while the result is already marked
		// OK; the debit and extend actions return true instead.
		return false;
	}
	
	private String logRequestData(int sessionID) throws Exception
	{
		Document document = new DocumentImpl();
		Element element;
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null,"action", "getAmountLeft");
		document.appendChild(root);

		element = document.createElement("TpSessionID");
		element.setAttributeNS(null,"value",Integer.toString(sessionID));
		root.appendChild(element);
		
		return documentToString(document);
	}

	
	/**
	 * Builds a ResponseData root with only a datestamp attribute and no action attribute, holding
	 * the price as a single element named reservationAmountLeft.
	 */
	private String logResponseData(TpChargingPrice amountLeft) throws Exception
	{
		Document document = new DocumentImpl();
		Element root = document.createElement(Parlay.dataType.ResponseData
				.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		document.appendChild(root);

		root.appendChild(ParlayTpChargingPrice.toElement(amountLeft, document,
				"reservationAmountLeft"));

		return documentToString(document);
	}
}
