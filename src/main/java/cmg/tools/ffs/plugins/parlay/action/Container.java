/*
 * Maps each action name to a single action instance created up front and hands out that instance
 * for a requested name, failing for names it does not know.
 */
package cmg.tools.ffs.plugins.parlay.action;

import java.util.HashMap;

public class Container {
	/**
	 * Filled only in the constructor; values are stored as Object and cast to Action on lookup,
	 * and each instance is shared by every caller asking for its name.
	 */
	private HashMap<String, Object> actionContainer = new HashMap<String, Object>();
	
	public Container () {
		this.actionContainer.put("createChargingSession", new ActionCreateChargingSession() );
		this.actionContainer.put("createSplitChargingSession", new ActionCreateSplitChargingSession() );
		this.actionContainer.put("creditAmountReq", new ActionCreditAmountReq() );
		this.actionContainer.put("creditUnitReq", new ActionCreditUnitReq() );
		this.actionContainer.put("debitAmountReq", new ActionDebitAmountReq() );
		this.actionContainer.put("debitUnitReq", new ActionDebitUnitReq() );
		this.actionContainer.put("directCreditAmountReq", new ActionDirectCreditAmountReq() );
		this.actionContainer.put("directCreditUnitReq", new ActionDirectCreditUnitReq() );
		this.actionContainer.put("directDebitAmountReq", new ActionDirectDebitAmountReq() );
		this.actionContainer.put("directDebitUnitReq", new ActionDirectDebitUnitReq() );
		this.actionContainer.put("extendLifeTimeReq", new ActionExtendLifeTimeReq() );
		this.actionContainer.put("getAmountLeft", new ActionGetAmountLeft() );
		this.actionContainer.put("getLifeTimeLeft", new ActionGetLifeTimeLeft() );
		this.actionContainer.put("getUnitLeft", new ActionGetUnitLeft() );
		this.actionContainer.put("rateReq", new ActionRateReq() );
		this.actionContainer.put("release", new ActionRelease() );
		this.actionContainer.put("reserveAmountReq", new ActionReserveAmountReq() );
		this.actionContainer.put("reserveUnitReq", new ActionReserveUnitReq() );
	}

	/**
	 * Lookup is exact and case-sensitive: "rateReq" returns the shared ActionRateReq, while
	 * "RateReq" throws "Can not perform the action: RateReq" and a null name throws with "null" in
	 * the message.
	 */
	public Action getAction(String actionToPerform) throws Exception {
		if ( this.actionContainer.containsKey(actionToPerform) ) return (Action)this.actionContainer.get(actionToPerform);  
		else throw new Exception("Can not perform the action: " + actionToPerform);
	}
}
