package cmg.tools.ffs.plugins.parlay.datadefinitions;

import java.util.Vector;

import org.csapi.cs.TpVolume;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object helper for creating/parsing <b>TpVolumeSet</b> Elements.<br>
 * An TpVolumeSet Node have the following format:
 * <br><br>
 * <code>
 * &lt; onAssign params ... &gt;<br>
 * &lt; ... &gt;<br>
 * &lt; ... &gt;<br>
 * &lt;Parameters&gt;<br>
 * 		&lt;TpVolumeSet variableName="Rate"&gt;<br>
 * 			&lt;Volume unit="2048" amount="32"/&gt;<br>
 * 		&lt;/TpVolumeSet&gt;<br>
 * &lt;/Parameters&gt;<br>
 * &lt; ... &gt;<br>
 * &lt; ... &gt;<br>
 * &lt; onAssign params ... &gt;<br>
 * </code>
 * <br>
 */
public class ParlayTpVolumeSet{

	
	/**
	 * Create a TpVolume array from the value Volume.
	 * <br><br>
	 * An <b>onAssign</b> Element should look like this 
	 * <br><br><code>
	 * &lt; ...some <b>onAssign</b> parameters ...&gt;<br>
     * &lt;Parameters&gt;<br>
     * 		&lt;TpVolumeSet variableName="Rate"&gt;<br>
     * 			&lt;Volume unit="1" amount="1" /&gt;<br>
     * 		&lt;/TpVolumeSet&gt;<br>
     * 	&lt;/Parameters&gt;<br>
     * &lt;/ onAssign &gt;<br>
	 * </code><br>
	 * @param document must be a TpVolumeSet Element.
	 * @return a TpVolume array. 
	 * @throws Exception
	 */
	public static TpVolume[] createTpVolumeSet(Document document) throws Exception
	{
		/** Error, we need parameters. **/
		if(null != document) 
		{
			// Collects Volume elements in document order, depth first.
			Vector<TpVolume> vecVolumeSet = new Vector<TpVolume>();
			/** Recursive processing of every XML element. **/
			processNodeList(document.getChildNodes(), vecVolumeSet);
			/** Convert the Vector to an Array. **/
			TpVolume[] volumeSet = new TpVolume[vecVolumeSet.size()];
			// A document with no Volume elements gives a zero-length array.
			volumeSet = vecVolumeSet.toArray(volumeSet);
			return volumeSet;
		}
		else
			throw new Exception("Can not load the XML document for TpChargingParameter");
	}


	/**
	 * Create an Element from a TpVolume array.
	 * <br><br>
	 * A TpVolumeSet Element holds one TpVolume Element per volume: 
	 * <br><br><code>
	 * &lt;TpVolumeSet variableName="Rate"&gt;<br>
     * &lt;TpVolume&gt; ... &lt;/TpVolume&gt;<br>
     * &lt;/TpVolumeSet&gt;<br>
     * </code>
     * @param volumes 
     * @param document
     * @param variableName
	 * @return a TpVolumeSet Element.
	 */
	public static Element toElement(TpVolume []volumes, Document document, String variableName)
	{
		Element volumeSet_el = document.createElement("TpVolumeSet");
		// variableName is always written here, even when empty.
		volumeSet_el.setAttributeNS(null, "variableName", variableName);

		// volumes must not be null. An empty array gives an empty set element.
		for(TpVolume volume : volumes)
		{
			// The "" means the inner TpVolume elements carry no variableName of their own.
			Element volume_el = ParlayTpVolume.toElement(volume, document, "");
			volumeSet_el.appendChild(volume_el);
		}

		return volumeSet_el;
	}

	
	/**
	 * Process a NodeList. If node are found process them. 
	 * @param nodelist
	 * @param vecVolumeSet
	 * @throws Exception
	 */
	private static void processNodeList(NodeList nodelist, Vector<TpVolume> vecVolumeSet) throws Exception 
	{
		// A null list adds nothing.
		if(null != nodelist)
		{
			for(int i = 0; i < nodelist.getLength(); i++) 
			{
				Node child = nodelist.item(i);
				// The first exception from any Volume stops the walk, and createTpVolumeSet
				// returns nothing.
				processNode(child, vecVolumeSet);
			}
		}
	}

	
	/**
	 * Extract the value from a Node and process childs.
	 * @param node
	 * @param vecVolumeSet
	 * @throws Exception
	 */
	private static void processNode(Node node, Vector<TpVolume> vecVolumeSet) throws Exception 
	{
		if(null != node)
		{
			// Only elements named exactly "Volume" are parsed. Wrappers such as Parameters and
			// TpVolumeSet are only walked through, and children of a Volume are searched too.
			if(node.getNodeType() == Node.ELEMENT_NODE && "Volume".equals(node.getNodeName()))			
			{
				/** Get the elements for Volume. **/
				TpVolume volume = ParlayTpVolume.createTpVolume(node);
				/** Add the new TpVolume to the Vector. **/
				vecVolumeSet.add(volume);
			}
			/** Recursive processing of every elements. **/
			processNodeList(node.getChildNodes(), vecVolumeSet);
		}
	}
	
	
}
