package cmg.tools.ffs.plugins.parlay.datadefinitions;

import org.csapi.cs.TpAmount;
import org.csapi.cs.TpChargingPrice;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object helper for creating/parsing <b>TpChargingPrice</b> Elements.<br>
 * An TpChargingPrice Element have the following format:
 * <br><br>
 * <code>
 * &lt;TpChargingPrice variableName="TpChargingPrice" &gt;<br>
 * 		&lt;Currency value="SEK" /&gt;<br>
 * 		&lt;Amount mantissa="1" exponent="-2" /&gt;<br>
 * &lt;/TpChargingPrice&gt;<br>
 * </code>
 * <br>
 */
public class ParlayTpChargingPrice {

	/**
	 * Create a TpChargingPrice from and input 'Currency' and 'Amount'.
	 * @param currency
	 * @param tpAmount
	 * @return TpChargingPrice.
	 */
	public static TpChargingPrice createTpChargingPrice(String currency, TpAmount tpAmount)
	{
		// Both values are passed through as given, with no check on currency or amount.
		return new TpChargingPrice(currency, tpAmount);
	}


	/**
	 * Create a TpChargingPrice Element from a TpChargingPrice.  
	 * @param chargingPrice
	 * @param document
	 * @param variableName
	 * @return a TpChargingPrice Element.
	 */
	public static Element toElement(TpChargingPrice chargingPrice, Document document, String variableName)
	{
		Element chargingPrice_elem = document.createElement("TpChargingPrice");
		// variableName is always written, even when empty, unlike the TpVolume and TpDuration
		// helpers.
		chargingPrice_elem.setAttributeNS(null, "variableName", variableName);
		Element Currency_elem = document.createElement("Currency");
		Currency_elem.setAttributeNS(null, "value", chargingPrice.Currency);
		chargingPrice_elem.appendChild(Currency_elem);
		// Currency comes first and Amount second, matching the layout in the class comment.
		chargingPrice_elem.appendChild(ParlayTpAmount.toElement(chargingPrice.Amount, document));

		return chargingPrice_elem;
	}

}
