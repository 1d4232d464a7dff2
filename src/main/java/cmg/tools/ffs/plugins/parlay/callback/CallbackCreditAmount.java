/*
 * Handles a credit-by-amount response. While holding the Result's lock, it passes the next request
 * number to the session State, marks the result OK, stores an XML log of the response when logging
 * is on, and wakes a thread waiting on the Result. The log holds the shared header, the credited
 * and reserved prices, and the next request number.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingPrice;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackCreditAmount extends AbstractCallback {
	/**
	 * A null Result returns at once, so the State is not advanced either.
	 */
	public static void res(int sessionID, int requestNumber, TpChargingPrice creditedAmount, TpChargingPrice reservedAmount, int requestNumberNextRequest, Result result) {	
		if (null==result){
			return;
		}
		// notify must run while this monitor is held. Because every update happens first, a thread
		// woken from wait sees the state, status and log together.
		synchronized(result){
			State state = (State)result.getState();
			state.nextRequestNumber(requestNumberNextRequest);
			
			result.markAsOK();
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseRes(sessionID,requestNumber,creditedAmount,reservedAmount,requestNumberNextRequest));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
			
			result.notify();
		}
	}
	
	/**
	 * The children appear in the logged XML in this order: header, creditedAmount, reservedAmount,
	 * requestNumberNextRequest.
	 */
	private static String logResponseRes(int sessionID, int requestNumber, TpChargingPrice creditedAmount, TpChargingPrice reservedAmount, int requestNumberNextRequest) throws Exception{
		Document document = new DocumentImpl();
		
		Element rootElement=createLogHeader(document, sessionID, requestNumber);
		document.appendChild(rootElement);
		
		rootElement.appendChild(ParlayTpChargingPrice.toElement(creditedAmount,document,"creditedAmount"));

		rootElement.appendChild(ParlayTpChargingPrice.toElement(reservedAmount,document,"reservedAmount"));

		Element attributeElement;
		attributeElement=document.createElement("requestNumberNextRequest");
		attributeElement.setAttributeNS(null,"value",Integer.toString(requestNumberNextRequest));
		rootElement.appendChild(attributeElement);
		
		return documentToString(document);
	}
}
