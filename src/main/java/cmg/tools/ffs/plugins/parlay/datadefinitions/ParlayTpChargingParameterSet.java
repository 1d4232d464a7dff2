package cmg.tools.ffs.plugins.parlay.datadefinitions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.csapi.cs.TpChargingParameter;
import org.csapi.cs.TpChargingParameterValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object helper for creating/parsing <b>TpChargingParameterSet</b> Elements.<br>
 * An array of TpChargingParameter can be as an example:
 * <br><br><code>
 * [1] ! charging_plan - active_subscription (0) <br>
 *     [1] ! charging_parameter_param_item (1) <br>
 *         [1] ! parameterID (1) <br>
 *         [1] ! parameterValue <br>
 *             [3] ! intdata (1204) <br>
 * [2] ! charging_plan - active_subscription (0) <br>
 *     [1] ! charging_parameter_param_contract (4) <br>
 *         [1] ! parameterID (4) <br>
 *         [1] ! parameterValue <br>
 *             [5] ! stringdata (dGFyaWZm) <br>
 * [3] ! charging_plan - active_subscription (0) <br>
 *     [1] ! charging_parameter_param_confirmation_id (3) <br>
 *         [1] ! parameterID (3) <br>
 *         [1] ! parameterValue <br>
 *             [7] ! booleandata (F)<br>
 * . <br>
 * . <br>
 * . <br>
 * </code><br>
 */
public class ParlayTpChargingParameterSet {

	/** Holds a representation of the TpChargingParameterType, using the name and the ID. **/
	private static final Map<Integer, String> charging_parameter_id = new HashMap<Integer, String>();
	/**
	 * Filled by constructor() from charging_parameter_id, mapping each name back to its id. Names
	 * are unique, so every id appears once.
	 */
	private static final Map<String, Integer> charging_parameter_id_reversed = new HashMap<String, Integer>();


	/**
	 * Fills both maps. Each call puts the same entries again, so repeat calls leave the contents
	 * unchanged. The maps stay empty until the first call.
	 */
	private static void constructor()
	{
		charging_parameter_id.put(0, "P_CHS_PARAM_UNDEFINED");
		charging_parameter_id.put(1, "P_CHS_PARAM_ITEM");
		charging_parameter_id.put(2, "P_CHS_PARAM_SUBTYPE");
		charging_parameter_id.put(3, "P_CHS_PARAM_CONFIRMATION_ID");
		charging_parameter_id.put(4, "P_CHS_PARAM_CONTRACT");
		/** Reversed Map. **/
		Set<Integer> keySetName = charging_parameter_id.keySet();
		// The reversed map is built from the forward map, so it must come after all the puts
		// above.
		Iterator<Integer> iterLeft = keySetName.iterator();
		while(iterLeft.hasNext()) {
			Integer key = iterLeft.next();
			charging_parameter_id_reversed.put(charging_parameter_id.get(key),key);
		}
	}


	/**
	 * Generate an array of TpChargingParameter from the value ChargingParameterSet.
	 * <br><br>
	 * An <b>onAssign</b> Element should look like this (Example shows <b>message</b> parameter)
	 * <br><br><code>
	 * &lt; ...some <b>onAssign</b> parameters ...&gt;<br>
     * &lt;Parameters&gt;<br>
     * 		&lt;ParlayTpChargingParameterSet variableName="chargingParameterSet"&gt;<br>
     * 			&lt;ChargingParameter id="1" value="1204" valueType="P_CHS_PARAMETER_INT32" /&gt;<br>
     * 			&lt;ChargingParameter id="3" value="false" valueType="P_CHS_PARAMETER_BOOLEAN" /&gt;<br>
     * 			&lt;ChargingParameter id="4" value="tariff" valueType="P_CHS_PARAMETER_STRING" /&gt;<br>
     * 		&lt;/ParlayTpChargingParameterSet&gt;<br>
     * 	&lt;/Parameters&gt;<br>
     * &lt;/ onAssign &gt;<br>
	 * </code><br>
	 * @param document must be a ParlayTpChargingParameterSet Element.
	 * @return a TpChargingParameter array.
	 * @throws Exception, if the document is null, if NumberFormatException, or if the value_string_type is not known. 
	 */
	public static TpChargingParameter[] createTpChargingParameterSet(Document document) throws Exception
	{
		/** Error, we need parameters. **/
		if(null != document) 
		{
			// Collects parameters in document order, depth first, as the walk finds them.
			Vector<TpChargingParameter> vecChargingParameterSet = new Vector<TpChargingParameter>();

			/** Recursive processing of every element. **/
			processNodeList(document.getChildNodes(), vecChargingParameterSet);
			/** Convert the Vector to an Array. **/
			TpChargingParameter[] chargingParameterSet = new TpChargingParameter[vecChargingParameterSet.size()];
			// toArray fills the presized array in list order. A document with no ChargingParameter
			// elements gives a zero-length array.
			chargingParameterSet = vecChargingParameterSet.toArray(chargingParameterSet);
			return chargingParameterSet;
		}
		else
			throw new Exception("Can not load the XML document for TpChargingParameter");
	}


	
	/**
	 * Generate an Element from an array of TpChargingParameter.
	 * <br><br>
	 * The Element will look like this: 
	 * <br><br><code>
	 * &lt;TpChargingParameterSet&gt; <br>
	 * &lt;TpChargingParameter&gt;<br>
	 * &lt;ParameterID value="0" valueName="P_CHS_PARAM_UNDEFINED" /&gt;<br>
	 * &lt;ParameterValue value="" valueType="P_CHS_PARAMETER_STRING" /&gt;<br>
	 * &lt;/TpChargingParameter&gt;<br>
	 * &lt;/TpChargingParameterSet&gt;<br>
	 * </code>
	 * @param chargingParameterSet
	 * @param document
	 * @return an element for the chargingParameterSet
	 */
	public static Element toElement(TpChargingParameter[] chargingParameterSet, Document document)
	{
		// Fills the id-name map before the lookups below.
		constructor();
		Element chargingParameterSet_elem = document.createElement("TpChargingParameterSet");

		for(TpChargingParameter chargingParameter:chargingParameterSet)
		{
			Element chargingParameter_elem = document.createElement("TpChargingParameter");

			/** ParameterID. **/
			Element parameterID_elem = document.createElement("ParameterID");
			parameterID_elem.setAttributeNS(null, "value", Integer.toString(chargingParameter.ParameterID));	
			// Only ids 0 to 4 get a valueName. Any other id, e.g. 7, is written with its numeric
			// value only.
			if(charging_parameter_id.containsKey(chargingParameter.ParameterID))
				parameterID_elem.setAttributeNS(null, "valueName", charging_parameter_id.get(chargingParameter.ParameterID));
			chargingParameter_elem.appendChild(parameterID_elem);

			/** ParameterValue. **/
			TpChargingParameterValue chargingParameterValue = chargingParameter.ParameterValue;
			Element parameterValue_elem = document.createElement("ParameterValue");
			// The discriminator's text selects the branch below, so it must match these names
			// exactly.
			String valueType = chargingParameterValue.discriminator().toString();
			/** Set the valuetype and add the data. **/
			if("P_CHS_PARAMETER_INT32".equals(valueType))
				parameterValue_elem.setAttributeNS(null, "value", Integer.toString(chargingParameterValue.IntValue()));
			else if("P_CHS_PARAMETER_FLOAT".equals(valueType))
				parameterValue_elem.setAttributeNS(null, "value", Float.toString(chargingParameterValue.FloatValue()));
			else if("P_CHS_PARAMETER_STRING".equals(valueType))
				parameterValue_elem.setAttributeNS(null, "value", chargingParameterValue.StringValue());
			else if("P_CHS_PARAMETER_BOOLEAN".equals(valueType))
				parameterValue_elem.setAttributeNS(null, "value", Boolean.toString(chargingParameterValue.BooleanValue()));
			else if("P_CHS_PARAMETER_OCTETSET".equals(valueType))
			{
				// Each byte is written as its signed decimal value with no separator, e.g. bytes
				// {1, -5, 20} become "1-520".
				StringBuilder tmpString = new StringBuilder();
				for(Byte theByte: chargingParameterValue.OctetValue())
					tmpString.append(theByte.toString());
				parameterValue_elem.setAttributeNS(null, "value", tmpString.toString());
			}
			else
				parameterValue_elem.setAttributeNS(null, "value", "ERROR: Can not read data");
			// valueType is always written, including for an unknown discriminator whose value
			// holds the error text.
			parameterValue_elem.setAttributeNS(null, "valueType", valueType);
			chargingParameter_elem.appendChild(parameterValue_elem);

			/** Append to the set. **/
			chargingParameterSet_elem.appendChild(chargingParameter_elem);
		}

		return chargingParameterSet_elem;
	}



	/**
	 * Process a NodeList. If node are found process them. 
	 * @param nodelist
	 * @param vecChargingParameterSet
	 * @throws Exception if non-valid data if found.
	 */
	private static void processNodeList(NodeList nodelist, List<TpChargingParameter> vecChargingParameterSet) throws Exception 
	{
		// A null list adds nothing.
		if(null != nodelist)
		{
			for(int i = 0; i < nodelist.getLength(); i++) 
			{
				Node child = nodelist.item(i);
				// Every child is visited, including text and comment nodes, so that nested
				// elements at any depth are reached.
				processNode(child, vecChargingParameterSet);
			}
		}
	}




	/**
	 * Extract the value from a Node and process childs.
	 * @param node, @see {@link ParlayTpChargingParameterSet.createTpChargingParameterSet(Document document)}. 
	 * @param vecChargingParameterSet.
	 * @throws Exception if non-valid data if found.
	 */
	private static void processNode(Node node, List<TpChargingParameter> vecChargingParameterSet) throws Exception 
	{
		if(null != node)
		{
			// Only elements named exactly "ChargingParameter" become entries. The other nodes are
			// only searched for nested ones.
			if(node.getNodeType() == Node.ELEMENT_NODE && "ChargingParameter".equals(node.getNodeName()))			
			{
				TpChargingParameter chargingParameter = new TpChargingParameter();

				// Defaults apply when an attribute is missing. A bare ChargingParameter element
				// gives id 0 with an empty string value.
				int id = 0;
				String value = "";
				String valueType = "P_CHS_PARAMETER_STRING";

				NamedNodeMap attributes = node.getAttributes();
				// Unknown attributes are ignored. Attribute order does not matter because the
				// value is converted only after the loop.
				for(int i = 0; i < attributes.getLength(); i++) 
				{
					Node attributeNode = attributes.item(i);				
					if ("id".equals(attributeNode.getNodeName()))
					{						
						try {
							// id must be a decimal int, e.g. "4". A value such as "4.0" or "x"
							// aborts the whole document.
							id = Integer.parseInt(attributeNode.getNodeValue());
						} catch (NumberFormatException e) {
							throw new Exception("Attribute <id>: Can not parse " + attributeNode.getNodeValue() + " to an Integer.");
						}
					}
					else if ("value".equals(attributeNode.getNodeName()))
					{
						value = attributeNode.getNodeValue();
					}
					else if ("valueType".equals(attributeNode.getNodeName()))
					{
						valueType = attributeNode.getNodeValue();
					}
				}

				/** Create a new TpChargingParameterValue. **/
				TpChargingParameterValue chargingParameterValue = new TpChargingParameterValue();

				/** Set the retrieved value_string_type to the corresponding TpChargingParameterValue_Type. **/
				if("P_CHS_PARAMETER_INT32".equals(valueType))
				{
					// An empty or missing value cannot be parsed here and throws.
					int newValue;
					try{ 
						newValue = Integer.parseInt(value);
					} catch(NumberFormatException e) { 
						throw new Exception("Can not convert the value " + value + " to an Integer."); 
					}
					chargingParameterValue.IntValue(newValue);
				}
				else if("P_CHS_PARAMETER_FLOAT".equals(valueType))
				{
					float newValue;
					try{ 
						newValue = Float.parseFloat(value); 
					}catch(NumberFormatException e) { 
						throw new Exception("Can not convert the value " + value + " to a Float."); 
					}
					chargingParameterValue.FloatValue(newValue);
				}
				else if("P_CHS_PARAMETER_STRING".equals(valueType))
				{
					chargingParameterValue.StringValue(value);
				}
				else if("P_CHS_PARAMETER_BOOLEAN".equals(valueType))
				{
					boolean newValue;
					try{ 
						// Any text other than "true" in any letter case, e.g. "F", "yes" or "1",
						// gives false.
						newValue = Boolean.parseBoolean(value);
					} catch(Exception e) { 
						throw new Exception("Can not convert the value " + value + " to a Boolean."); 
					}
					chargingParameterValue.BooleanValue(newValue);
				}
				else if("P_CHS_PARAMETER_OCTETSET".equals(valueType))
				{
					// The bytes come from the platform default charset, so non-ASCII text can give
					// different bytes on different platforms.
					chargingParameterValue.OctetValue(value.getBytes());
				}
				else{
					// An unknown valueType aborts the whole document. Entries collected so far are
					// discarded with it.
					throw new Exception("TpChargingParameterValueType can not be: "+valueType);
				}

				/** Add the new TpChargingParameter to the list. **/
				chargingParameter.ParameterID = id;
				chargingParameter.ParameterValue = chargingParameterValue;
				// The entry is added only after its value converts, so a failing element never
				// leaves a partial entry.
				vecChargingParameterSet.add(chargingParameter);
			}
			/** Recursive processing of every elements. **/
			processNodeList(node.getChildNodes(), vecChargingParameterSet);
		}
	}

}
