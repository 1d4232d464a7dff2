/*
 * Holds one step's outcome: status starts as NotStarted, and each start or mark call replaces both
 * status and message, clearing the message for Started and OK.
 */
package cmg.tools.ffs.engine.result;

/**
 * Stand-in for the test-tool host's result of one step: the plug-in's state object, the model
 * number, whether data in/out is logged, a status with its message and the traffic data.
 */
public class Result
{
	public enum Status {NotStarted, Started, OK, Failed, Exception};

	private final Long modelInfoNumber;
	private final boolean logDataInOut;
	private Object state;
	private Status status = Status.NotStarted;
	private String message;
	private String outgoingTrafficData;
	private String incommingTrafficData;

	public Result(Long modelInfoNumber, boolean logDataInOut)
	{
		this.modelInfoNumber = modelInfoNumber;
		this.logDataInOut = logDataInOut;
	}

	public Object getState()
	{
		return this.state;
	}

	public void setState(Object state)
	{
		this.state = state;
	}

	public Long getModelInfoNumber()
	{
		return this.modelInfoNumber;
	}

	public boolean shallLogDataInOut()
	{
		return this.logDataInOut;
	}

	public void start()
	{
		this.mark(Status.Started, null);
	}

	public void markAsOK()
	{
		this.mark(Status.OK, null);
	}

	public void markAsFailed(String message)
	{
		this.mark(Status.Failed, message);
	}

	public void markAsException(Exception e)
	{
		this.mark(Status.Exception, e.getMessage());
	}

	public void markAsException(String message)
	{
		this.mark(Status.Exception, message);
	}

	private void mark(Status status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public Status getStatus()
	{
		return this.status;
	}

	public String getMessage()
	{
		return this.message;
	}

	public String getOutgoingTrafficData()
	{
		return this.outgoingTrafficData;
	}

	public void setOutgoingTrafficData(String data)
	{
		this.outgoingTrafficData = data;
	}

	public String getIncommingTrafficData()
	{
		return this.incommingTrafficData;
	}

	public void setIncommingTrafficData(String data)
	{
		this.incommingTrafficData = data;
	}
}
