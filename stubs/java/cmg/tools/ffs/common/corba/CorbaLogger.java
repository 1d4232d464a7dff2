package cmg.tools.ffs.common.corba;

/**
 * Stand-in for the test-tool host's CORBA logger: where Corba writes its debug and warning lines.
 */
public interface CorbaLogger
{
	public void logDebug(String message);

	public void logWarning(String message);
}
