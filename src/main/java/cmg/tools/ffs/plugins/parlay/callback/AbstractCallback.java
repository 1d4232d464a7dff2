/*
 * Provides the shared helpers for the charging callbacks. createLogHeader builds the common log
 * root: a ResponseData element with a datestamp, a sessionID child and a requestNumber child.
 * documentToString turns a finished DOM document into indented XML text. Subclasses create a
 * document, attach the header as its root, append their own children, and then serialize the
 * document.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.util.DateUtil;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractCallback {	
	/**
	 * Runs an identity transform from a default TransformerFactory into a StringWriter and returns
	 * that writer's text. Transformer setup errors and transform errors propagate to the caller;
	 * each callback's res turns them into an error text.
	 */
	public static String documentToString(Document document) throws Exception {
		try{
			// Serialize the document into an indented string
			StreamResult result = new StreamResult(new StringWriter());		
			Transformer transformer = TransformerFactory.newInstance().newTransformer();		
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");		
			transformer.transform(new DOMSource(document), result);		
			return result.getWriter().toString();
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * The root comes back unattached, so the caller must append it to the document. The datestamp
	 * is read from DateUtil at call time. For example, sessionID 7 and requestNumber 2 give the
	 * children <sessionID value="7"/> and <requestNumber value="2"/>, in that order.
	 */
	public static Element createLogHeader(Document document, int sessionID, int requestNumber) {
		Element rootElement=document.createElement(Parlay.dataType.ResponseData.toString());
		rootElement.setAttributeNS(null,"datestamp",DateUtil.getDate());
		
		Element attributeElement=document.createElement("sessionID");
		attributeElement.setAttributeNS(null,"value",Integer.toString(sessionID));
		rootElement.appendChild(attributeElement);

		attributeElement=document.createElement("requestNumber");
		attributeElement.setAttributeNS(null,"value",Integer.toString(requestNumber));
		rootElement.appendChild(attributeElement);
		
		return rootElement;
	}
}
