/*
 * Handles a direct credit-by-amount response. While holding the Result's lock, it passes the next
 * request number to the session State, marks the result OK, optionally stores an XML log, and
 * wakes a waiting thread. It differs from the reserving variant in logging only the credited
 * price, with no reserved amount.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingPrice;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackDirectCreditAmount extends AbstractCallback {
	public static void res(int sessionID, int requestNumber, TpChargingPrice creditedAmount, int requestNumberNextRequest, Result result) {	
		// A null Result returns at once, so the State is not advanced either.
		if (null==result){
			return;
		}
		// notify must run while this monitor is held; all updates are done first so the woken
		// thread sees them.
		synchronized(result){
			State state = (State)result.getState();
			state.nextRequestNumber(requestNumberNextRequest);
			
			result.markAsOK();
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseRes(sessionID,requestNumber,creditedAmount,requestNumberNextRequest));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
			
			result.notify();
		}
	}
	
	/**
	 * The logged children are the header, creditedAmount and requestNumberNextRequest, in that
	 * order.
	 */
	private static String logResponseRes(int sessionID, int requestNumber, TpChargingPrice creditedAmount, int requestNumberNextRequest) throws Exception{
		Document document = new DocumentImpl();
		
		Element rootElement=createLogHeader(document, sessionID, requestNumber);
		document.appendChild(rootElement);
		
		rootElement.appendChild(ParlayTpChargingPrice.toElement(creditedAmount,document,"creditedAmount"));
		
		Element attributeElement;
		attributeElement=document.createElement("requestNumberNextRequest");
		attributeElement.setAttributeNS(null,"value",Integer.toString(requestNumberNextRequest));
		rootElement.appendChild(attributeElement);
		
		return documentToString(document);
	}
}
