package cmg.tools.ffs.common.corba;

import java.util.Properties;

import org.csapi.cs.IpChargingManager;
import org.csapi.cs.IpChargingManagerHelper;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Stand-in for the test-tool host's CORBA helper: a JacORB ORB, the naming service it finds at
 * corbaloc::host:port/nameServiceName, and the charging manager bound there.
 */
public class Corba
{
	/**
	 * The name the charging manager is looked up under when no serviceName is given.
	 */
	public static final String DEFAULT_CHARGING_MANAGER = "ChargingManager";

	private final CorbaLogger logger;
	private ORB orb;
	private NamingContextExt namingContext;

	public Corba(CorbaLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Starts the ORB and resolves the naming service. The serviceName is looked up later, by
	 * getChargingManager.
	 */
	public void init(String host, int port, String serviceName, String nameServiceName) throws Exception
	{
		Properties properties = new Properties();
		properties.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		properties.put("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		this.orb = ORB.init(new String[0], properties);

		String address = "corbaloc::" + host + ":" + port + "/" + nameServiceName;
		try
		{
			this.namingContext = NamingContextExtHelper.narrow(this.orb.string_to_object(address));
		} catch (Exception e)
		{
			throw this.failure("Can not reach the naming service at " + address + ": " + e);
		}
		this.logger.logDebug("Naming service found at " + address);
	}

	public IpChargingManager getChargingManager(String name) throws Exception
	{
		try
		{
			return IpChargingManagerHelper.narrow(this.namingContext.resolve_str(name));
		} catch (Exception e)
		{
			throw this.failure("Can not find the charging manager <" + name + "> in the naming service: " + e);
		}
	}

	public IpChargingManager getChargingManager() throws Exception
	{
		return this.getChargingManager(DEFAULT_CHARGING_MANAGER);
	}

	public POA getRootPOA() throws Exception
	{
		return POAHelper.narrow(this.orb.resolve_initial_references("RootPOA"));
	}

	public void terminate(boolean wait)
	{
		this.orb.shutdown(wait);
	}

	private Exception failure(String message)
	{
		this.logger.logWarning(message);
		return new Exception(message);
	}
}
