package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the test-tool host that loads the plug-in: the base class of a plug-in, with only
 * the members the plug-in calls. Log lines go to the console with their level.
 */
public abstract class AbstractFramework
{
	private final String name;
	private boolean logDebug = false;

	public AbstractFramework(String name)
	{
		this.name = name;
	}

	public abstract void init(boolean logData, Map<String, Object> arguments) throws Exception;

	public abstract Result exec(Map<String, Object> data, Result result);

	public abstract void terminate();

	public abstract List<String> getMandatoryArguments();

	/**
	 * Throws an Exception naming the first key of the list that the map does not hold.
	 */
	public void checkMapWithVector(List<String> keys, Map<String, Object> map) throws Exception
	{
		for (String key : keys)
		{
			if (!map.containsKey(key))
			{
				throw new Exception("The mandatory key <" + key + "> is missing.");
			}
		}
	}

	/**
	 * The value as a String, or null when the key is absent.
	 */
	public String getValueFromKey(String key, Map<String, Object> map)
	{
		Object value = map.get(key);
		return null == value ? null : value.toString();
	}

	/**
	 * Switches the debug lines on or off.
	 */
	public void setLogDebug(boolean logDebug)
	{
		this.logDebug = logDebug;
	}

	public boolean isLogDebug()
	{
		return this.logDebug;
	}

	public void logDebug(String message)
	{
		if (this.logDebug)
		{
			this.log("DEBUG", message);
		}
	}

	public void logDebug(Object[] message)
	{
		this.logDebug(join(message));
	}

	public void logWarning(String message)
	{
		this.log("WARNING", message);
	}

	public void logWarning(Object[] message)
	{
		this.logWarning(join(message));
	}

	private void log(String level, String message)
	{
		System.out.println(level + " [" + this.name + "] " + message);
	}

	private static String join(Object[] message)
	{
		StringBuilder text = new StringBuilder();
		for (Object part : message)
		{
			text.append(part);
		}
		return text.toString();
	}
}
