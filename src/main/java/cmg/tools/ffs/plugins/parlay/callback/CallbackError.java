/*
 * Handles charging error callbacks. Each overload marks the Result failed with the error's text,
 * stores an XML log when logging is on, and wakes a thread waiting on the Result. The
 * five-argument form also passes the next request number to the session State. The three-argument
 * form takes no request numbers and leaves the State untouched. Both logs use a ResponseData root
 * with a datestamp, a sessionID child, and a TpChargingError child that carries the numeric code
 * and its text.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpChargingError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//****************************************************
// Callback
//****************************************************
public class CallbackError extends AbstractCallback {
	/**
	 * The State is advanced before the result is marked failed, so a later request on this session
	 * still uses the number given by the error response.
	 */
	public static void err(int sessionID, int requestNumber, TpChargingError error, int requestNumberNextRequest, Result result) {	
		if (null==result){
			return;
		}
		synchronized(result){
			State state = (State)result.getState();
			state.nextRequestNumber(requestNumberNextRequest);
			
			// The failure reason is error.toString(), the same text the log stores in valueName.
			result.markAsFailed(error.toString());
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseErr(sessionID,requestNumber,error,requestNumberNextRequest));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
			
			result.notify();
		}
	}
	
	//Callback error with no requestNumber
	public static void err(int sessionID, TpChargingError error, Result result) {	
		if (null==result){
			return;
		}
		// Unlike the other overload, this one neither reads nor casts a State, so the session's
		// request number stays as it was.
		synchronized(result){			
			result.markAsFailed(error.toString());
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseErr(sessionID,error));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
			
			// notify runs inside the synchronized block, as the monitor rule requires, after the
			// failure and log are set.
			result.notify();
		}
	}
	
	/**
	 * Builds the same sessionID and requestNumber header as createLogHeader, written inline, and
	 * then adds the error and the next request number. The root is attached to the document after
	 * its first children, which does not change the serialized output.
	 */
	private static String logResponseErr(int sessionID, int requestNumber, TpChargingError error, int requestNumberNextRequest) throws Exception{
		Document document = new DocumentImpl();
		Element rootElement;
		Element attributeElement;
		
		rootElement=document.createElement(Parlay.dataType.ResponseData.toString());
		rootElement.setAttributeNS(null,"datestamp",DateUtil.getDate());
		
		attributeElement=document.createElement("sessionID");
		attributeElement.setAttributeNS(null,"value",Integer.toString(sessionID));
		rootElement.appendChild(attributeElement);

		attributeElement=document.createElement("requestNumber");
		attributeElement.setAttributeNS(null,"value",Integer.toString(requestNumber));
		rootElement.appendChild(attributeElement);
		
		document.appendChild(rootElement);
		
		attributeElement=document.createElement("TpChargingError");
		// value holds the integer code from value(), and valueName holds the toString text, so the
		// log shows both forms of the same error.
		attributeElement.setAttributeNS(null,"value",Integer.toString(error.value()));
		attributeElement.setAttributeNS(null,"valueName",error.toString());
		rootElement.appendChild(attributeElement);
				
		attributeElement=document.createElement("requestNumberNextRequest");
		attributeElement.setAttributeNS(null,"value",Integer.toString(requestNumberNextRequest));
		rootElement.appendChild(attributeElement);
				
		return documentToString(document);
	}
	
	/**
	 * Uses the same layout without requestNumber and requestNumberNextRequest, so the only
	 * children are sessionID followed by TpChargingError.
	 */
	private static String logResponseErr(int sessionID, TpChargingError error) throws Exception{
		Document document = new DocumentImpl();
		Element rootElement;
		Element attributeElement;
		
		rootElement=document.createElement(Parlay.dataType.ResponseData.toString());
		rootElement.setAttributeNS(null,"datestamp",DateUtil.getDate());
		
		attributeElement=document.createElement("sessionID");
		attributeElement.setAttributeNS(null,"value",Integer.toString(sessionID));
		rootElement.appendChild(attributeElement);

		attributeElement=document.createElement("TpChargingError");
		attributeElement.setAttributeNS(null,"value",Integer.toString(error.value()));
		attributeElement.setAttributeNS(null,"valueName",error.toString());
		rootElement.appendChild(attributeElement);
		
		document.appendChild(rootElement);
				
		return documentToString(document);
	}
}
