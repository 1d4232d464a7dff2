/*
 * Handles the gateway's report that an amount reservation succeeded. res stores the next request
 * number in the State held by the Result and marks the Result OK. If logging is enabled, it also
 * records the response as XML. It then wakes a thread waiting on the Result, all while holding the
 * Result's monitor, so a woken waiter sees every update. logResponseRes builds that XML from an
 * AbstractCallback header, the reserved price and two integer values, and serialises it with
 * AbstractCallback.documentToString.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingPrice;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackReserveAmount extends AbstractCallback {

	/**
	 * The function reserveAmountRes is called on the gateway side to report
	 * that the reserveAmount succeeded. 
	 */
	public static void res(int sessionID, int requestNumber, TpChargingPrice reservedAmount, int sessionTimeLeft, 
			int requestNumberNextRequest, Result result) {
        // A null Result leaves nothing to update or notify, so the callback returns without
        // touching any state.
        if( null == result ) return;
        
        synchronized(result) {
        	State state = (State)result.getState();
        	// The request number is updated before notify, so the woken thread uses the number the
        	// gateway expects next.
        	state.nextRequestNumber(requestNumberNextRequest);
        	result.markAsOK();
	        if( result.shallLogDataInOut() ) {
	        	try {
	        		result.setIncommingTrafficData( CallbackReserveAmount.logResponseRes(sessionID, requestNumber, reservedAmount, 
	        				sessionTimeLeft, requestNumberNextRequest));
	        	} catch( Exception e ) {
	        		// Any failure while building the XML is stored as text instead of propagating,
	        		// so markAsOK and notify still take effect.
	        		result.setIncommingTrafficData( "Error writing response data: " + e.getMessage());
	        	}
	        }
	        // Object.notify must run inside the synchronized block on the same object, or it
	        // throws IllegalMonitorStateException; it comes last so all changes above are visible.
	        result.notify();
        }
	}
	
	private static String logResponseRes(int sessionID, int requestNumber, TpChargingPrice reservedAmount, int sessionTimeLeft, 
			int requestNumberNextRequest )
		throws Exception
	{
		Document document = new DocumentImpl();
		Element root = AbstractCallback.createLogHeader(document, sessionID, requestNumber);
		document.appendChild(root);
		root.appendChild( ParlayTpChargingPrice.toElement(reservedAmount, document, "reservedAmount"));
		
		Element element = document.createElement("sessionTimeLeft");
		element.setAttributeNS(null, "value", Integer.toString(sessionTimeLeft));
		root.appendChild(element);
		
		element = document.createElement("requestNumberNextRequest");
		element.setAttributeNS(null, "value", Integer.toString(requestNumberNextRequest));
		root.appendChild(element);
		
		return AbstractCallback.documentToString(document);
	}
	
}
