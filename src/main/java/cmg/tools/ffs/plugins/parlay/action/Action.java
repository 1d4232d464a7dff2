package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;

import java.util.Map;

/**
 * This interface should be implemented by any action to be use on this module.
 */
public interface Action {
	/**
	 * The actions shown return true while a reply is still awaited.
	 */
	public boolean exec(Parlay parlayIn, Map<String, Object> data, Result result) throws Exception;
}
