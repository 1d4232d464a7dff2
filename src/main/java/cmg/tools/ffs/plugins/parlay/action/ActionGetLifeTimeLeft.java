/*
 * Calls getLifeTimeLeft on the charging session held in the result's State and keeps the returned
 * integer only in the result's log data. exec optionally logs the request, makes the call, marks
 * the result OK and, when logging is on, stores the value as incoming traffic data. The data map
 * is not read and the result is not registered with ParlaySessionHandler.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.Map;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.IpChargingSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionGetLifeTimeLeft extends AbstractAction
{
	@Override
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result)
			throws Exception
	{
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		
		// If building the request log fails, an error text is stored instead and the call still
		// goes ahead.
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
			int reservationTimeLeft = chargingSession.getLifeTimeLeft(sessionID);
			// Only reached after a normal return from getLifeTimeLeft. A failure while logging the
			// response afterwards leaves the result marked OK.
			result.markAsOK();

			if (result.shallLogDataInOut())
			{
				try
				{
					result.setIncommingTrafficData(logResponseData(reservationTimeLeft));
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

		// False is returned even though the result was marked OK above, unlike the actions that
		// send debit or extend requests.
		return false;
	}
	
	private String logRequestData(int sessionID) throws Exception
	{
		Document document = new DocumentImpl();
		Element element;
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null,"action", "getLifeTimeLeft");
		document.appendChild(root);

		element = document.createElement("TpSessionID");
		element.setAttributeNS(null,"value",Integer.toString(sessionID));
		root.appendChild(element);
		
		return documentToString(document);
	}
	
	/**
	 * Writes the value as an attribute, not as element text: a timeLeft of 120 gives a
	 * reservationTimeLeft element with value "120" under a ResponseData root that has a datestamp
	 * but no action attribute.
	 */
	private String logResponseData(int timeLeft) throws Exception
	{
		Document document = new DocumentImpl();
		Element element;
		Element root = document.createElement(Parlay.dataType.ResponseData
				.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		document.appendChild(root);

		element = document.createElement("reservationTimeLeft");
		element.setAttributeNS(null, "value", Integer.toString(timeLeft));
		root.appendChild(element);

		return documentToString(document);
	}
}
