/*
 * Sends a directDebitUnitReq on the charging session held in the result's State, passing a set of
 * volumes instead of a currency and amount. exec checks three mandatory keys and registers the
 * result with ParlaySessionHandler. It then turns the application description text and the
 * chargingParameterSet and volumes Documents into CORBA structures, draws a request number,
 * optionally logs the request as XML and makes the remote call. Errors from parsing or from the
 * remote side come out as plain Exceptions with descriptive messages.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.ParlaySessionHandler;
import cmg.tools.ffs.plugins.parlay.State;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpApplicationDescription;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingParameterSet;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpVolumeSet;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpCommonExceptions;
import org.csapi.cs.P_INVALID_REQUEST_NUMBER;
import org.csapi.cs.P_INVALID_VOLUME;
import org.csapi.cs.TpApplicationDescription;
import org.csapi.cs.TpChargingParameter;
import org.csapi.cs.TpVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ActionDirectDebitUnitReq extends AbstractAction 
{
	/**
	 * Required keys; both chargingParameterSet and volumes must hold DOM Documents, since exec
	 * casts them to Document.
	 */
	private final List<String> mandatoryData = new Vector<String>();

	public ActionDirectDebitUnitReq() 
	{
		super();

		mandatoryData.add("applicationDescriptionText");
		mandatoryData.add("chargingParameterSet");
		mandatoryData.add("volumes");
	}
	
	@Override
	public boolean exec(Parlay parlay, Map<String, Object> data, Result result) throws Exception 
	{
		// Checked before any value is read. The optional applicationDescriptionAppInformation key
		// is not listed and may reach createTpApplicationDescription as null.
		checkMandatoryVariables(mandatoryData, data);

		State state = (State) result.getState();
		int sessionID = state.getSessionID(); 
		// Registration happens before the request is sent, in the same order as the amount
		// variant.
		ParlaySessionHandler.getInstance().setResult(sessionID, result);

		String applicationDescriptionText = (String) data.get("applicationDescriptionText");
		
		TpApplicationDescription applicationDescription = ParlayTpApplicationDescription.createTpApplicationDescription(applicationDescriptionText, (Document) data.get("applicationDescriptionAppInformation"));
		
		TpChargingParameter[] chargingParameters;
		try 
		{
			chargingParameters = ParlayTpChargingParameterSet.createTpChargingParameterSet((Document)data.get("chargingParameterSet"));
		} 
		catch (Exception e) 
		{
			throw new Exception("Can not create TpChargingParameterSet: " + e.getMessage());
		}

		TpVolume[] volumes;
		try
		{
			// The volume set is parsed from XML. A failure is rethrown with a fixed prefix and
			// only the cause's message.
			volumes = ParlayTpVolumeSet.createTpVolumeSet((Document)data.get("volumes"));
		}
		catch (Exception e)
		{
			throw new Exception("Can not create TpVolumeSet: " + e.getMessage());
		}

		// Taken after all parameters are built and shared by the log and the call, so both show
		// the same request number.
		int requestNumber = state.nextRequestNumber();
		// Logging errors are turned into an error text and never prevent the request from being
		// sent.
		if (result.shallLogDataInOut())
		{
			try
			{
				result.setOutgoingTrafficData(logRequestData(sessionID, applicationDescription, chargingParameters, volumes, requestNumber));
			}
			catch (Exception e) 
			{
				result.setOutgoingTrafficData(errorMessage("Error writing request data: " + e.getMessage())); 
			}
		}

		try 
		{
			// True is returned only if this call returns normally. TpCommonExceptions keeps its
			// ExceptionType code in the new message; the other exceptions keep only
			// ExtraInformation.
			state.getSessionReference().directDebitUnitReq(sessionID, applicationDescription, chargingParameters, volumes, requestNumber);
		
			return true;
		} 
		catch (TpCommonExceptions e) 
		{
			throw new Exception("ExceptionType: " + Integer.toString(e.ExceptionType) + ", " + "ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_SESSION_ID e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_VOLUME e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		} 
		catch (P_INVALID_REQUEST_NUMBER e) 
		{
			throw new Exception("ExtraInformation: " + e.ExtraInformation);
		}
	}
	
	/**
	 * Writes a RequestData root with datestamp and action attributes, then TpSessionID, the
	 * application description, the charging parameter set, the volume set under the element name
	 * volumes, and requestNumber, in that order.
	 */
	private String logRequestData(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters, TpVolume[] volumes, int requestNumber) throws Exception
	{
		Document document = new DocumentImpl(); 
		Element element;
		Element root = document.createElement(Parlay.dataType.RequestData.toString());
		root.setAttributeNS(null,"datestamp",DateUtil.getDate());
		root.setAttributeNS(null,"action", "directDebitUnitReq");
		document.appendChild(root);
		
		element = document.createElement("TpSessionID");
		element.setAttributeNS(null,"value",Integer.toString(sessionID));
		root.appendChild(element);
		
		root.appendChild(ParlayTpApplicationDescription.toElement(applicationDescription, document));

		root.appendChild(ParlayTpChargingParameterSet.toElement(chargingParameters, document));
		
		root.appendChild(ParlayTpVolumeSet.toElement(volumes, document, "volumes"));

		element = document.createElement("requestNumber");
		element.setAttributeNS(null,"value",Integer.toString(requestNumber));
		root.appendChild(element);
		
		return documentToString(document);
	}
}
