/*
 * Per-model session data shared by successive results: the charging session, the request number to
 * use next and a waiting flag.
 */
package cmg.tools.ffs.plugins.parlay;

import org.csapi.cs.IpChargingSession;
import org.csapi.cs.TpChargingSessionID;

public class State
{
	private final Parlay parlay;
	private TpChargingSessionID chargingSession;
	private int nextRequestNumber;
	private boolean waitingForCallback;
	
	public State(Parlay parlay)
	{
		this.parlay = parlay;
		this.waitingForCallback = false;
	}
	
	public void setTpChargingSessionID(TpChargingSessionID sessionID)
	{
		this.chargingSession = sessionID;
	}

	/**
	 * -1 when no session is set; an ended session still returns its ID and is only logged at debug
	 * level.
	 */
	public int getSessionID()
	{
		int sessionID = -1;
		
		if(null != this.chargingSession)
		{
			if(!ParlaySessionHandler.getInstance().isSessionAlive(this.chargingSession) && this.parlay.isLogDebug())
			{
				StringBuilder message = new StringBuilder("Session with ID ");
				message.append(this.chargingSession.ChargingSessionID);
				message.append(" has been terminated by the charging server.");
				this.parlay.logDebug(message.toString());
			}
			sessionID = this.chargingSession.ChargingSessionID;
		}
		
		return sessionID;
	}
	
	/**
	 * Returns null, with a warning, when no session has been set yet.
	 */
	public IpChargingSession getSessionReference()
	{
		if(null != this.chargingSession)
		{
			return this.chargingSession.ChargingSessionReference;
		}
		this.parlay.logWarning("There is no session reference created, can not perform the action.");
		return null;
	}
	
	/**
	 * Overloaded pair: this stores the value, the no-argument form reads it.
	 */
	public void nextRequestNumber(int nextRequestNumber)
	{
		this.nextRequestNumber = nextRequestNumber;
	}
	
	public int nextRequestNumber()
	{
		return this.nextRequestNumber;
	}
	
	public void isWaitingForCallback(boolean setting)
	{
		this.waitingForCallback = setting;
	}
	
	public boolean isWaitingForCallback()
	{
		return this.waitingForCallback;
	}
}
