/*
 * Process-wide registry of charging sessions kept as three maps: integer session ID to Result,
 * integer session ID to TpChargingSessionID, and TpChargingSessionID to alive or ended.
 * sessionCreated fills all three, sessionEnded only flips the state, and sessionReleased removes
 * every entry.
 */
package cmg.tools.ffs.plugins.parlay;

import cmg.tools.ffs.engine.result.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.csapi.cs.TpChargingSessionID;

public class ParlaySessionHandler
{
	/* Singleton */
	private static ParlaySessionHandler me;
	
	private enum SessionState {SessionAlive, SessionEnded};
	
	private int sessionsCreated = 0;
	/**
	 * Keyed by the session object; lookups by integer ID first fetch the stored instance from
	 * sessionIDs, so the same object is used as key.
	 */
	private Map<TpChargingSessionID, SessionState> sessionObjects = new ConcurrentHashMap<TpChargingSessionID, SessionState>();
	private Map<Integer, TpChargingSessionID> sessionIDs = new ConcurrentHashMap<Integer, TpChargingSessionID>();
	private Map<Integer, Result> sessionResults = new ConcurrentHashMap<Integer, Result>();
	
	protected ParlaySessionHandler()
	{
		
	}
	
	/**
	 * Lazily created once; the method lock stops two threads from each building an instance.
	 */
	public static synchronized ParlaySessionHandler getInstance()
	{
		if(null == me)
		{
			me = new  ParlaySessionHandler();
		}
		return me;
	}
	
	public void sessionCreated(TpChargingSessionID chargingSession, Result result)
	{
		this.sessionsCreated += 1;
		this.sessionResults.put(chargingSession.ChargingSessionID, result);
		this.sessionIDs.put(chargingSession.ChargingSessionID, chargingSession);
		this.sessionObjects.put(chargingSession, SessionState.SessionAlive);
	}
	
	public Result getResult(int sessionId)
	{
		return this.sessionResults.get(sessionId);
	}
	
	/**
	 * Rebinds an existing session to another Result; later callbacks for that ID go to the new
	 * one.
	 */
	public void setResult(int sessionId, Result result)
	{
		this.sessionResults.put(sessionId, result);
	}
	
	public void sessionEnded(int sessionID)
	{
		TpChargingSessionID chargingSession = this.sessionIDs.get(sessionID);
		if(null != chargingSession)
		{
			this.sessionObjects.put(chargingSession, SessionState.SessionEnded);
		}
	}
	
	/**
	 * Afterwards getResult returns null and isSessionAlive returns false for this ID.
	 */
	public void sessionReleased(int sessionID)
	{
		TpChargingSessionID chargingSession = this.sessionIDs.get(sessionID);
		if(null != chargingSession)
		{
			this.sessionObjects.remove(chargingSession);
		}
		
		this.sessionResults.remove(sessionID);
		this.sessionIDs.remove(sessionID);
	}
	
	/**
	 * An ID never registered, or already released, counts as not alive.
	 */
	public boolean isSessionAlive(int sessionID)
	{
		TpChargingSessionID chargingSession = this.sessionIDs.get(sessionID);
		
		if(null != chargingSession)
		{
			return this.isSessionAlive(chargingSession);
		}
		return false;
	}
	
	public boolean isSessionAlive(TpChargingSessionID chargingSession)
	{
		SessionState state = this.sessionObjects.get(chargingSession);
		
		if(null != state && state.equals(SessionState.SessionAlive))
		{
			return true;
		}
		return false;
	}
}
