/*
 * Handles a rate response. While holding the Result's lock, it marks the result OK, optionally
 * logs the price-volume rates and the validity time left as XML, and notifies a waiting thread. No
 * request number is involved, so the session State is not changed.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpDuration;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpPriceVolumeSet;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpPriceVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackRate extends AbstractCallback {
	public static void res(int sessionID, TpPriceVolume[] rates, int validityTimeLeft, Result result) {	
		if (null==result){
			return;
		}
		// notify must run while this monitor is held; the status and log are set first so the
		// woken thread sees them.
		synchronized(result){
			result.markAsOK();
			if (result.shallLogDataInOut()){
				try{
					result.setIncommingTrafficData(logResponseRes(sessionID,rates,validityTimeLeft));
				}catch (Exception e){
					result.setIncommingTrafficData("Error writing response data: " + e.getMessage());
				}				
			}
		
			result.notify();
		}
	}
	
	/**
	 * The root holds a datestamp and then three children: sessionID, the whole rates array as one
	 * element from ParlayTpPriceVolumeSet, and validityTimeLeft built by ParlayTpDuration rather
	 * than as a plain value attribute.
	 */
	private static String logResponseRes(int sessionID, TpPriceVolume[] rates, int validityTimeLeft) throws Exception{
		Document document = new DocumentImpl();
		Element rootElement;
		Element attributeElement;
		
		rootElement=document.createElement(Parlay.dataType.ResponseData.toString());
		rootElement.setAttributeNS(null,"datestamp",DateUtil.getDate());
		
		attributeElement=document.createElement("sessionID");
		attributeElement.setAttributeNS(null,"value",Integer.toString(sessionID));
		rootElement.appendChild(attributeElement);

		rootElement.appendChild(ParlayTpPriceVolumeSet.toElement(rates,document,"rates"));

		rootElement.appendChild(ParlayTpDuration.toElement(validityTimeLeft,document,"validityTimeLeft"));
				
		document.appendChild(rootElement);		
		
		return documentToString(document);
	}
}
