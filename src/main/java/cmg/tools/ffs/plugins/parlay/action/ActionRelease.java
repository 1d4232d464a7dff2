/*
 * Releases the charging session held in the Result's State by calling release on its session
 * reference with the session ID and a fresh request number, optionally logging that pair as XML
 * first. On success the Result is marked OK, the session handler is told the session is released,
 * and exec returns false, where the request actions in this package return true.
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
import org.csapi.cs.P_INVALID_REQUEST_NUMBER;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionRelease extends AbstractAction {

	public ActionRelease() {
		super();
	}
	
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception {
		State state = (State) result.getState();
		int sessionID = state.getSessionID();
		// Drawn once before logging, so the number written to the log is the same one passed to
		// release.
		int requestNumber = state.nextRequestNumber();
		
		if (result.shallLogDataInOut()) {
			try {
				result.setOutgoingTrafficData(this.logRequestData(sessionID, requestNumber));
			} catch (Exception e) {
				result.setOutgoingTrafficData("Error writing request data: " + e.getMessage());
			}
		}
		
		try {
			state.getSessionReference().release(sessionID, requestNumber);
			// Reached only if release returns normally; any caught exception skips both marking
			// the result OK and notifying the handler.
			result.markAsOK();
			ParlaySessionHandler.getInstance().sessionReleased(sessionID);  
			return false;
		} catch (TpCommonExceptions e) {
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_SESSION_ID e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} catch (P_INVALID_REQUEST_NUMBER e) {
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
	}

	
	/**
	 * Produces a root of the RequestData type with datestamp and action=release, holding sessionID
	 * and requestNumber elements, each value written as a decimal string.
	 */
	private String logRequestData(int sessionID, int requestNumber) throws Exception {
		Document document = new DocumentImpl();
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		root.setAttributeNS(null, "action", "release");
		document.appendChild(root);

		Element element = document.createElement("sessionID");
		element.setAttributeNS(null, "value", Integer.toString(sessionID));
		root.appendChild(element);
		element = document.createElement("requestNumber");
		element.setAttributeNS(null, "value", Integer.toString(requestNumber));
		root.appendChild(element);

		return this.documentToString(document);
	}
	
}
