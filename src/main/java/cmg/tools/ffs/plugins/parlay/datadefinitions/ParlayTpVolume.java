/*
 * Converts between TpVolume values and XML: createTpVolume reads the amount and unit attributes of
 * a node, and toElement writes a TpVolume element with an amount child and a TpUnitID child. Both
 * entry points first call constructor, which fills the shared static code-to-name map and its
 * reverse, so every lookup sees filled maps. A unit is accepted either as one of the seven names
 * or as a number outside 0 to 6.
 */
package cmg.tools.ffs.plugins.parlay.datadefinitions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.csapi.cs.TpAmount;
import org.csapi.cs.TpVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Object helper for creating/parsing <b>TpVolume</b> Elements.<br>
 */
public class ParlayTpVolume {

	private static Map<Integer,String> unit_id = new HashMap<Integer, String>();
	/**
	 * Rebuilt from unit_id on each constructor call; repeated calls keep both maps at seven
	 * entries because the same keys are put again.
	 */
	private static Map<String,Integer> unit_id_reversed = new HashMap<String, Integer>();

	private static void constructor()
	{
		unit_id.put(0,"P_CHS_UNIT_UNDEFINED");
		unit_id.put(1,"P_CHS_UNIT_NUMBER");
		unit_id.put(2,"P_CHS_UNIT_OCTETS");
		unit_id.put(3,"P_CHS_UNIT_SECONDS");
		unit_id.put(4,"P_CHS_UNIT_MINUTES");
		unit_id.put(5,"P_CHS_UNIT_HOURS");
		unit_id.put(6,"P_CHS_UNIT_DAYS");

		/** Reversed Map. **/
		Set<Integer> keySetName = unit_id.keySet();
		Iterator<Integer> iterLeft = keySetName.iterator();
		while(iterLeft.hasNext()) {
			Integer key = iterLeft.next();
			unit_id_reversed.put(unit_id.get(key),key);
		}
	}


	public static TpVolume createTpVolume(Node node) throws Exception
	{
		constructor();
		TpVolume volume = new TpVolume();
		// Stays null when the node has no amount attribute, and is then stored as the volume
		// amount.
		TpAmount Amount = null;
		// With no unit attribute this text matches no name and fails the integer parse below, so
		// the call throws.
		String unit = "";

		NamedNodeMap attributes = node.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++) 
		{
			Node attributeNode = attributes.item(i);				
			if ("amount".equals(attributeNode.getNodeName()))
			{						
				try {
					// Parsing of the amount text is left to ParlayTpAmount; any failure is
					// rethrown with its message prefixed.
					Amount = ParlayTpAmount.createTpAmount(attributeNode.getNodeValue());
				} catch (Exception e) {
					throw new Exception("Can not create TpAmount: " + e.getMessage());
				}
			}
			else if ("unit".equals(attributeNode.getNodeName()))
			{
				unit = attributeNode.getNodeValue();
			}
		}
		/** Convert the unit to TpUnitID value. **/
		int unitValue;
		/** Check if it is a known value. **/
		if(unit_id_reversed.containsKey(unit))
			unitValue = unit_id_reversed.get(unit);
		else
		{
			// Numbers are accepted only as operator-specific codes: "2048" gives unit 2048, while
			// "2" parses but is rejected because 2 is a defined code that must be given by name,
			// such as "P_CHS_UNIT_OCTETS".
			try {
				unitValue = Integer.parseInt(unit);
			} catch (NumberFormatException e) {
				throw new Exception("Attribute <unit>: Can not parse " + unit + " to an Integer.");
			}			
			/** Check if the unit is defined. To avoid user-defined values that are actually correct **/
			if(unit_id.containsKey(unitValue))
				throw new Exception("The <TpUnitID> must have a diffrent value than the defined ones.");
		}

		volume.Amount = Amount;
		volume.Unit = unitValue;
		return  volume;
	}


	/**
	 * Create a TpVolume Element from a volume.
	 * @param volume
	 * @param document
	 * @param variableName
	 * @return a TpVolume Element.
	 */
	public static Element toElement(TpVolume volume, Document document, String variableName)
	{
		constructor();
		Element volume_elem = document.createElement("TpVolume");
		// An empty name leaves the attribute out, as ParlayTpVolumeSet does for each volume inside
		// a set.
		if(variableName.length()>0)
			volume_elem.setAttributeNS(null, "variableName", variableName);
		/** Amount **/
		volume_elem.appendChild(ParlayTpAmount.toElement(volume.Amount, document)); 
		/** TpUnitID **/
		Element TpUnitID_element = document.createElement("TpUnitID");
		TpUnitID_element.setAttributeNS(null, "value", Integer.toString(volume.Unit));
		// Codes outside 0 to 6 are labelled "Operator specific", the same range createTpVolume
		// accepts as numbers.
		if(unit_id.containsKey(volume.Unit))
			TpUnitID_element.setAttributeNS(null, "valueName", unit_id.get(volume.Unit));
		/** Operator specific. **/
		else
			TpUnitID_element.setAttributeNS(null, "valueName", "Operator specific");
		volume_elem.appendChild(TpUnitID_element);

		return volume_elem;
	}



}
