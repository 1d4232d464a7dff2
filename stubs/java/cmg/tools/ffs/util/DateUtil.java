package cmg.tools.ffs.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the test-tool host's date helper that the plug-in calls.
 */
public class DateUtil
{
	/**
	 * The current date and time as text.
	 */
	public static String getDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
