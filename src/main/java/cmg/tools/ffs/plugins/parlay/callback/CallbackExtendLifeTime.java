/*
 * Handles a session lifetime-extension response. While holding the Result's lock, it marks the
 * result OK, logs sessionID and sessionTimeLeft as XML when logging is on, and wakes a waiting
 * thread. Unlike the charging callbacks, it carries no request numbers and does not touch the
 * session State.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackExtendLifeTime extends AbstractCallback {
	public static void res(int sessionID, int sessionTimeLeft, Result result) {	
		if (null==result){
			return;
		}
		// notify must run while this monitor is held; the status and log are set first so the
		// woken thread sees them.
		synchronized(result){
			result.markAsOK();
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseRes(sessionID,sessionTimeLeft));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
		
			result.notify();
		}
	}
	
	/**
	 * Builds the header by hand because there is no requestNumber. For example, sessionID 5 with
	 * 300 left gives <sessionID value="5"/> followed by <sessionTimeLeft value="300"/>.
	 */
	private static String logResponseRes(int sessionID, int sessionTimeLeft) throws Exception{
		Document document = new DocumentImpl();
		Element rootElement;
		Element attributeElement;
		
		rootElement=document.createElement(Parlay.dataType.ResponseData.toString());
		rootElement.setAttributeNS(null,"datestamp",DateUtil.getDate());
		
		attributeElement=document.createElement("sessionID");
		attributeElement.setAttributeNS(null,"value",Integer.toString(sessionID));
		rootElement.appendChild(attributeElement);

		attributeElement=document.createElement("sessionTimeLeft");
		attributeElement.setAttributeNS(null,"value",Integer.toString(sessionTimeLeft));
		rootElement.appendChild(attributeElement);
				
		document.appendChild(rootElement);		
		
		return documentToString(document);
	}
}
