/*
 * Shared helpers for the charging actions: a guard that rejects a data map lacking a required key,
 * a converter from a DOM document to indented XML text, and a builder for ERROR documents that
 * uses that converter. Each subclass's exec calls the guard first and uses the other two to fill a
 * result's traffic log.
 */
package cmg.tools.ffs.plugins.parlay.action;

import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Classes that inherit this one should implement the following the properties
 * (mandatoryData)= a Vector with the keys of the mandatory values for the actions.
 *
 */

public abstract class AbstractAction implements Action {

	/**
	 * Throws on the first key, in list order, that the map lacks. The test is containsKey, so a
	 * key mapped to null passes, and an empty list never throws.
	 */
	public void checkMandatoryVariables(List<String> mandatoryVector, Map<String, Object> map) throws java.lang.Exception {

		for (Iterator<String> iterator = mandatoryVector.iterator(); iterator.hasNext();) {
			String variable = iterator.next();
			if (!(map.containsKey(variable))) {
				throw new Exception("The mandatory key <" + variable + "> is missing.");
			}
		}
	}

	public String documentToString(Document doc) throws java.lang.Exception {

		StreamResult result = new StreamResult(new StringWriter());
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), result);
		} catch (Exception e) {
			throw e;
		}
		return result.getWriter().toString();
	}

	public String errorMessage(String message) throws java.lang.Exception {
		Document document = new DocumentImpl();
		Element root = document.createElement("ERROR");
		// Stamped with the DateUtil date like the traffic documents, with the message as the value
		// attribute of a single Message child.
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		document.appendChild(root);
		Element element = document.createElement("Message");
		element.setAttributeNS(null, "value", message);
		root.appendChild(element);
		return documentToString(document);
	}
}
