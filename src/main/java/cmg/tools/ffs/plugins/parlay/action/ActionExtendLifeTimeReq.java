/*
 * Calls extendLifeTimeReq on the charging session held in the result's State, with the session ID
 * as its only argument. The result is registered with ParlaySessionHandler first, the request is
 * optionally logged as XML, and remote exceptions become plain Exceptions carrying their
 * ExtraInformation text.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.Map;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionExtendLifeTimeReq extends AbstractAction 
{
	@Override
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception 
	{
		State state = (State)result.getState();
		int sessionID = state.getSessionID();
		ParlaySessionHandler.getInstance().setResult(sessionID, result);
		
		// A failure while building the log becomes an error text and the request is still sent.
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
		
		// exec returns true only when this call returns normally; no incoming traffic data is
		// recorded.
		try { state.getSessionReference().extendLifeTimeReq(sessionID); } 
		catch (TpCommonExceptions e) 
		{
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", " + "ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_SESSION_ID e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
		return true;
	}
	
	/**
	 * Builds a RequestData root carrying datestamp and action attributes, with TpSessionID as its
	 * only child.
	 */
	private String logRequestData(int sessionID) throws Exception
	{
		Document document = new DocumentImpl(); 
		Element element;
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null,"datestamp",DateUtil.getDate());
		root.setAttributeNS(null,"action", "extendLifeTimeReq");
		document.appendChild(root);
		
		element = document.createElement("TpSessionID");
		element.setAttributeNS(null,"value",Integer.toString(sessionID));
		root.appendChild(element);
		
		return documentToString(document);
	}
}
