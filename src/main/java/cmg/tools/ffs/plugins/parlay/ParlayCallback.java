/*
 * CORBA servant receiving the asynchronous replies of the charging server. Each reply method
 * resolves the integer session ID to its Result through the ParlaySessionHandler singleton and
 * hands all arguments to one handler class per operation. Every error reply goes to CallbackError,
 * using the overload that matches whether request numbers are present. sessionEnded is the only
 * method that updates session bookkeeping and the only one that passes the plugin instead of a
 * Result. A session already removed by sessionReleased makes getResult return null, and that null
 * is passed on to the handler.
 */
package cmg.tools.ffs.plugins.parlay;

import cmg.tools.ffs.plugins.parlay.callback.CallbackCreditAmount;
import cmg.tools.ffs.plugins.parlay.callback.CallbackCreditUnit;
import cmg.tools.ffs.plugins.parlay.callback.CallbackDebitAmount;
import cmg.tools.ffs.plugins.parlay.callback.CallbackDebitUnit;
import cmg.tools.ffs.plugins.parlay.callback.CallbackDirectCreditAmount;
import cmg.tools.ffs.plugins.parlay.callback.CallbackDirectCreditUnit;
import cmg.tools.ffs.plugins.parlay.callback.CallbackDirectDebitAmount;
import cmg.tools.ffs.plugins.parlay.callback.CallbackDirectDebitUnit;
import cmg.tools.ffs.plugins.parlay.callback.CallbackError;
import cmg.tools.ffs.plugins.parlay.callback.CallbackExtendLifeTime;
import cmg.tools.ffs.plugins.parlay.callback.CallbackRate;
import cmg.tools.ffs.plugins.parlay.callback.CallbackReserveAmount;
import cmg.tools.ffs.plugins.parlay.callback.CallbackReserveUnit;
import cmg.tools.ffs.plugins.parlay.callback.CallbackSessionEnded;

import org.csapi.cs.IpAppChargingSessionPOA;
import org.csapi.cs.TpChargingError;
import org.csapi.cs.TpChargingPrice;
import org.csapi.cs.TpPriceVolume;
import org.csapi.cs.TpSessionEndedCause;
import org.csapi.cs.TpVolume;

/**
 * Implementation of the {@link IpAppChargingSessionPOA} to handle all responses.
 *
 */
public class ParlayCallback extends IpAppChargingSessionPOA
{
	/**
	 * Used only when a session ends.
	 */
	private final Parlay parlay;
	/**
	 * Public because Parlay.terminate reads it directly to deactivate the servant.
	 */
	public byte[] _object_id;
	
	public ParlayCallback(Parlay parlay)
	{
		this.parlay = parlay;
	}
	
	/**
	 * Called by Parlay.init right after activate_object.
	 */
	public void setPOAobjectId(byte[] id) 
	{
		   this._object_id = id;
	}

	public byte[] getPOAobjectId(byte[] id) 
	{
		   return this._object_id;
	}
	
	/**
	 * Every error reply that carries request numbers takes this same path: the failed request
	 * number and the number given for the next request reach CallbackError.
	 */
	@Override
	public void creditAmountErr(int sessionID,int requestNum,
	         TpChargingError errorIndication,
	         int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * The Result is looked up on each call because several sessions may be open against this one
	 * servant.
	 */
	@Override
	public void creditAmountRes(int sessionID,int requestNum,
	             TpChargingPrice creditedAmount,
	             TpChargingPrice reservationLeft,
	             int requestNumberNextRequest)
	{
		CallbackCreditAmount.res(sessionID, requestNum, creditedAmount, reservationLeft, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Same arguments as the amount-based error, so CallbackError cannot tell the two apart.
	 */
	@Override
	public void creditUnitErr(int sessionID,int requestNum,  
	        TpChargingError errorIndication,
	        int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}
	

	/**
	 * Unit variants carry TpVolume arrays instead of one TpChargingPrice, for both the credited
	 * and the remaining volumes.
	 */
	@Override
	public void creditUnitRes(int sessionID,int requestNum, 
	         TpVolume[] creditedVolumes,
	         TpVolume[] reservationLeft,
	         int requestNumberNextRequest)
	{
		CallbackCreditUnit.res(sessionID, requestNum, creditedVolumes, reservationLeft, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}


	@Override
	public void debitAmountErr(int sessionID,int requestNum, 
	        TpChargingError errorIndication,
	        int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Mirror of creditAmountRes for debits: debited price and remaining reservation go to
	 * CallbackDebitAmount.
	 */
	@Override
	public void debitAmountRes(int sessionID,int requestNum, 
	    TpChargingPrice debitedAmount,
	    TpChargingPrice reservationLeft,
	    int requestNumberNextRequest)
	{
		CallbackDebitAmount.res(sessionID, requestNum, debitedAmount, reservationLeft, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	@Override
	public void debitUnitErr(int sessionID,int requestNum, 
	        TpChargingError errorIndication,
	        int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Both the debited and the remaining reserved volumes arrive as arrays.
	 */
	@Override
	public void debitUnitRes( int sessionID,int requestNum, 
	         TpVolume[] debitedVolumes,
	         TpVolume[] reservationLeft,
	         int requestNumberNextRequest)
	{
		CallbackDebitUnit.res(sessionID, requestNum, debitedVolumes, reservationLeft, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Direct error replies still carry request numbers, so the five-argument overload applies.
	 */
	@Override
	public void directCreditAmountErr(int sessionID,int requestNum,
	                TpChargingError errorIndication,
	                int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Direct replies have no reservation-left argument; only the credited price and the next
	 * request number are passed.
	 */
	@Override
	public void directCreditAmountRes( int sessionID,int requestNum,
	                 TpChargingPrice creditedAmount,
	                 int requestNumberNextRequest)
	{
		CallbackDirectCreditAmount.res(sessionID, requestNum, creditedAmount, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	@Override
	public void directCreditUnitErr(int sessionID,int requestNum, 
	            TpChargingError errorIndication,
	            int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * As directCreditAmountRes, but with credited volumes instead of a price.
	 */
	@Override
	public void directCreditUnitRes(int sessionID,int requestNum,
	            TpVolume[] creditedVolumes,
	            int requestNumberNextRequest)
	{
		CallbackDirectCreditUnit.res(sessionID, requestNum, creditedVolumes, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	@Override
	public void directDebitAmountErr(int sessionID,int requestNum,
	               TpChargingError errorIndication,
	               int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Only the debited price and the next request number are available here.
	 */
	@Override
	public void directDebitAmountRes(int sessionID,int requestNum, 
	                TpChargingPrice debitedAmount,
	                int requestNumberNextRequest)
	{
		CallbackDirectDebitAmount.res(sessionID, requestNum, debitedAmount, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}


	@Override
	public void directDebitUnitErr(int sessionID,int requestNum,
	              TpChargingError errorIndication,
	              int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Unit counterpart of directDebitAmountRes.
	 */
	public void directDebitUnitRes( int sessionID,int requestNum,
	               TpVolume[] debitedVolumes,
	               int requestNumberNextRequest)
	{
		CallbackDirectDebitUnit.res(sessionID, requestNum, debitedVolumes, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	@Override
	public void extendLifeTimeErr(int sessionID,
	                TpChargingError errorIndication)
	{
		// Lifetime extension and rating errors carry no request numbers, so the
		// shorter CallbackError.err overload is used.
		CallbackError.err(sessionID, errorIndication, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * No request number here; the handler gets only the remaining session lifetime.
	 */
	@Override
	public void extendLifeTimeRes(int sessionID,
	                int sessionTimeLeft)
	{
		CallbackExtendLifeTime.res(sessionID, sessionTimeLeft, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	@Override
	public void rateErr(int sessionID,
	      TpChargingError errorIndication)
	{
		CallbackError.err(sessionID, errorIndication, ParlaySessionHandler.getInstance().getResult(sessionID));
	}


	/**
	 * Carries price/volume pairs and how long they stay valid, without request numbers.
	 */
	@Override
	public void rateRes(int sessionID,
	      TpPriceVolume[] rates,
	      int validityTimeLeft)
	{
		CallbackRate.res(sessionID, rates, validityTimeLeft, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * A failed reservation is reported like any other error; no session time comes back.
	 */
	@Override
	public void reserveAmountErr(int sessionID,int requestNum, 
	             TpChargingError errorIndication,
	             int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Reservation replies add the session time left next to the reserved amount.
	 */
	@Override
	public void reserveAmountRes(int sessionID,int requestNum, 
	              TpChargingPrice reservedAmount,
	              int sessionTimeLeft,
	              int requestNumberNextRequest)
	{
		CallbackReserveAmount.res(sessionID, requestNum, reservedAmount, sessionTimeLeft, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	@Override
	public void reserveUnitErr(int sessionID,int requestNum, 
	    TpChargingError errorIndication,
	    int requestNumberNextRequest)
	{
		CallbackError.err(sessionID, requestNum, errorIndication, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * Unit counterpart of reserveAmountRes, with the reserved volumes as an array.
	 */
	@Override
	public void reserveUnitRes(int sessionID,int requestNum, 
	     TpVolume[] reservedUnits,
	     int sessionTimeLeft,
	     int requestNumberNextRequest)
	{
		CallbackReserveUnit.res(sessionID, requestNum, reservedUnits, sessionTimeLeft, requestNumberNextRequest, ParlaySessionHandler.getInstance().getResult(sessionID));
	}

	/**
	 * The session is marked ended first, so isSessionAlive already answers false when
	 * CallbackSessionEnded runs; the Result mapping is kept, unlike with sessionReleased.
	 */
	@Override
	public void sessionEnded(int sessionID,
	           TpSessionEndedCause cause)
	{
		ParlaySessionHandler.getInstance().sessionEnded(sessionID);
		CallbackSessionEnded.res(sessionID, cause, this.parlay);
	}
}
