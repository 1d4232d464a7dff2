/*
 * Test-framework plugin that drives a CORBA charging server. init checks the host and port
 * arguments, starts the ORB through Corba, looks up the charging manager, activates the POA
 * manager and registers a ParlayCallback servant whose reference is kept in ipAppChargingSession.
 * exec picks an Action by the data's "action" value and attaches a State shared by every result of
 * the same model number. It then runs the action under the result's lock and, when the action
 * returns true, waits on the result until another thread notifies it. init must run before exec,
 * and terminate shuts the servant and the ORB down last.
 */
package cmg.tools.ffs.plugins.parlay;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.common.corba.Corba;
import cmg.tools.ffs.common.corba.CorbaLogger;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.action.Action;
import cmg.tools.ffs.plugins.parlay.action.Container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.csapi.cs.IpAppChargingSession;
import org.csapi.cs.IpAppChargingSessionHelper;
import org.csapi.cs.IpChargingManager;
import org.omg.PortableServer.POA;

/**
 * Plugin to send a request to an SCF to handle a charging session.
 * 
 */
public class Parlay extends AbstractFramework implements CorbaLogger
{
	public enum dataType {RequestData, ResponseData};
	
	/**
	 * Null until init has run; filled from the service-specific or the default manager lookup.
	 */
	public IpChargingManager ipChargingManager;
	/**
	 * CORBA reference to this plugin's own ParlayCallback servant, built in init from the POA
	 * object ID.
	 */
	public IpAppChargingSession ipAppChargingSession;
	public ParlayCallback parlayCallback;
	
	/**
	 * Created in the constructor and set to null by terminate.
	 */
	private Corba corba;
	/**
	 * Keys init requires in its arguments; checkMapWithVector throws before any connection is
	 * attempted if one is absent.
	 */
	private final List<String> mandatoryArguments = new ArrayList<String>();
	private final List<String> mandatoryData = new ArrayList<String>();
	private final Container container = new Container();
	/**
	 * One State per model info number, so all results of a model share one charging session and
	 * request number; a concurrent map because exec only locks the individual result.
	 */
	private Map<Long, State> states;
	
	/**
	 * Default constructor
	 */
	public Parlay() 
	{
		super("cmg.tools.ffs.plugins.parlay.Parlay");
		
		// The Corba helper gets this plugin as its CorbaLogger.
		this.corba = new Corba(this);
		
		this.mandatoryArguments.add("host");
		this.mandatoryArguments.add("port");
		
		this.mandatoryData.add("action");
		
		this.states = new ConcurrentHashMap<Long, State>();
	}
	
	/**
	 * Create the error message for the stacktrace.
	 * @param stackTrace
	 * @return
	 */
	private String createErrorMessage(StackTraceElement[] stackTrace)
	{
		// Joins the frames with "; ", so frames A and B give "A; B" and an empty trace gives an
		// empty string.
		StringBuilder errorMessage = new StringBuilder();
		
		for (StackTraceElement element : stackTrace)
		{
			if (errorMessage.length() > 0)
			{
				errorMessage.append("; ");
			}
			
			errorMessage.append(element.toString());
		}
		
		return errorMessage.toString();
	}

	@Override
	public void init(boolean logData, Map<String, Object> arguments) throws Exception
	{
		this.checkMapWithVector(mandatoryArguments, arguments);
		
		String host = this.getValueFromKey("host", arguments);
		String tmpPort = this.getValueFromKey("port", arguments);
		// serviceName is optional; when absent it is null, which selects the no-argument manager
		// lookup below.
		String serviceName = this.getValueFromKey("serviceName", arguments);
		String tmpNS = this.getValueFromKey("NameServiceName", arguments);
			
		/* Set variables */
		int port = this.getPort(tmpPort);
		// An absent or empty NameServiceName falls back to the default "NameService".
		String nameServiceName = (null == tmpNS || tmpNS.isEmpty()) ? "NameService" : tmpNS;
		
		/* Connect to the ORB */
		this.logDebug("Initializing the ORB (" + host + ":"+port+")...");
		this.corba.init(host, port, serviceName, nameServiceName);
				
		/* Get Manager object reference */
		if(null != serviceName)
		{
			this.ipChargingManager = this.corba.getChargingManager(serviceName);
		} else
		{
			this.ipChargingManager = this.corba.getChargingManager();
		}
		
		/* Activate the POA manager */
		POA thePOA = this.corba.getRootPOA(); 
		try 
		{
			// The POA manager must be active before the servant registered below can receive
			// calls; any failure is replaced by a fixed message.
			thePOA.the_POAManager().activate();
		} catch (Exception e) 
		{
			throw new Exception("Can not activate the POA in the manager.");
		}

		/* Register the callback object */	
		this.parlayCallback = new ParlayCallback(this);

		try 
		{
			// The returned object ID is stored on the servant so terminate can deactivate it
			// later.
			byte[] corbaObjectId =	thePOA.activate_object(this.parlayCallback);
			this.parlayCallback.setPOAobjectId(corbaObjectId);
			this.ipAppChargingSession = IpAppChargingSessionHelper.narrow(thePOA.id_to_reference(corbaObjectId));
		} catch (Exception e) 
		{
			String message = "Error activating the callback object in the POA: " + e.getMessage();
			this.logWarning(message);
			throw new Exception(message);
		}	
	}
	
	/**
	 * Determine port to use.
	 * 
	 * @param port port as string.
	 * @return port number.
	 */
	private final int getPort(String port)
	{
		try 
		{
			// A null or non-numeric value such as "abc" falls back to 14000; a numeric value
			// outside the port range is passed on unchanged.
			return Integer.parseInt(port);
		} 
		catch (NumberFormatException e) 
		{
			this.logWarning("Cannot parse the port "+port+" to an Integer. Using the default value 14000.");
			return 14000;
		}
	}
	
	@Override
	public Result exec(Map<String,Object> data, Result result) 
	{
		try
		{
			this.checkMapWithVector(mandatoryData, data);
		} catch (Exception e)
		{
			result.markAsException(e);
			return result;
		}
		
		/* Determine the right action */
		String actionToPerform = (String)data.get("action");
		// Removing the key changes the caller's map, so the action sees only its own parameters.
		data.remove("action");
		
		Action action;
	
		try
		{
			// An unknown action name ends up here: full stack logged at debug level, message
			// recorded on the result.
			action = container.getAction(actionToPerform);
		} catch(Exception e)
		{
			this.logDebug(e.getClass().getName() + "; " + e.getMessage() + " >> " + this.createErrorMessage(e.getStackTrace()));
			this.logWarning(e.getMessage());
			result.markAsException(e.getMessage());
			return result;
		}
		
		// Holding the result's monitor is required for result.wait() below; wait releases it so
		// another thread can lock the result meanwhile.
		synchronized (result)
		{	
			// The State is cached on the result, so only the first exec for a result looks it up
			// by model number.
			State state = (State)result.getState();
			
			if(null == state)
			{
				Long modelnr = result.getModelInfoNumber();
				
				if(this.states.containsKey(modelnr))
				{
					state = this.states.get(modelnr);
				} else
				{
					// Another result of the same model may store its State first; then that one is used.
					state = this.states.computeIfAbsent(modelnr, key -> new State(this));
				}
					
				result.setState(state);
			}
	
			boolean waitForCallback = false;
			
			/* Execute the remote call */
			try
			{
				this.logDebug("Executing " + actionToPerform);
				result.start();
				// true means the answer arrives asynchronously, so the thread must block until
				// notified.
				waitForCallback = action.exec(this, data, result);
			} catch (Exception e)
			{
				this.logWarning(e.toString());
				result.markAsException(e.toString());
				return result;
			}
					
			/* Wait for callback to come back */		
			if(waitForCallback)
			{
				try
				{
					// Returns once some thread calls notify on this result; an interrupt marks the
					// result as an exception instead.
					result.wait();
				} catch (InterruptedException e)
				{
					this.logWarning(e.getMessage());
					result.markAsException(e.getMessage());
					return result;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void terminate()
	{
		try
		{
			// Failures here, including when init never created the servant, are only logged so the
			// ORB is still shut down.
			this.corba.getRootPOA().deactivate_object(this.parlayCallback._object_id);
		} catch (Exception e)
		{
			this.logDebug("Can not deactivate the callback object: " + e.getMessage());
		}

		this.logDebug("Shutting down ORB...");
		this.corba.terminate(true);
		this.logDebug("ORB shut down!");
		this.corba = null;
	}
	
	@Override
	public List<String> getMandatoryArguments()
	{
		// Returns the live list itself, not a copy.
		return this.mandatoryArguments;
	}
}
