package cmg.tools.ffs.plugins.parlay.datadefinitions;

import org.csapi.cs.TpPriceVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object helper for creating/parsing <b>TpPriceVolumeSet</b> Elements.<br>
 */
public class ParlayTpPriceVolumeSet {

	/**
	 * Create a TpPriceVolumeSet Element from a TpPriceVolume array.
	 * @param rates
	 * @param document
	 * @param variableName
	 * @return a TpPriceVolumeSet Element.
	 */
	public static Element toElement(TpPriceVolume[] rates, Document document, String variableName)
	{
		Element priceVolumeSet_elem = document.createElement("TpPriceVolumeSet");
		priceVolumeSet_elem.setAttributeNS(null, "variableName", variableName);

		// Writes one TpPriceVolume per rate, in array order. An empty array gives an empty set
		// element.
		for(TpPriceVolume rate : rates)
		{
			Element priceVolume_elem = document.createElement("TpPriceVolume");
			priceVolume_elem.appendChild(ParlayTpChargingPrice.toElement(rate.Price, document, "Price"));
			// Each rate needs a non-null Price and Volume. They are written as children named by
			// the variableNames "Price" and "Volume".
			priceVolume_elem.appendChild(ParlayTpVolume.toElement(rate.Volume, document, "Volume"));
			priceVolumeSet_elem.appendChild(priceVolume_elem);
		}

		return priceVolumeSet_elem;
	}
}
