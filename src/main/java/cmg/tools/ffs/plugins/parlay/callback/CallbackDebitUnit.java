/*
 * Handles a debit-by-volume response. While holding the Result's lock, it passes the next request
 * number to the session State, marks the result OK, logs the response as XML when logging is on,
 * and notifies a waiting thread. The log holds the header, the debited volumes, the reserved units
 * left and the next request number.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpVolumeSet;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackDebitUnit extends AbstractCallback {
	public static void res(int sessionID, int requestNumber, TpVolume[] debitedVolumes, TpVolume[] reservedUnitsLeft, int requestNumberNextRequest, Result result) {	
		// With no Result there is nothing to update or wake, so the State is left unchanged.
		if (null==result){
			return;
		}
		// Holding the Result's monitor is required for notify, and it stops a waiting thread from
		// seeing a half-updated result.
		synchronized(result){
			State state = (State)result.getState();
			state.nextRequestNumber(requestNumberNextRequest);
			
			result.markAsOK();
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseRes(sessionID,requestNumber,debitedVolumes, reservedUnitsLeft, requestNumberNextRequest));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
			
			result.notify();
		}
	}
	
	private static String logResponseRes(int sessionID, int requestNumber, TpVolume[] debitedVolumes, TpVolume[] reservedUnitsLeft, int requestNumberNextRequest) throws Exception{
		Document document = new DocumentImpl();
		
		Element rootElement=createLogHeader(document, sessionID, requestNumber);
		document.appendChild(rootElement);
		
		// Each volume array becomes one element built by ParlayTpVolumeSet under the given tag
		// name.
		rootElement.appendChild(ParlayTpVolumeSet.toElement(debitedVolumes,document,"debitedVolumes"));

		rootElement.appendChild(ParlayTpVolumeSet.toElement(reservedUnitsLeft,document,"reservedUnitsLeft"));

		Element attributeElement;
		attributeElement=document.createElement("requestNumberNextRequest");
		attributeElement.setAttributeNS(null,"value",Integer.toString(requestNumberNextRequest));
		rootElement.appendChild(attributeElement);
		
		return documentToString(document);
	}
}
