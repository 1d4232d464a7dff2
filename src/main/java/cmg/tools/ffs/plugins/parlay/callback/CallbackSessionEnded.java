/*
 * Reports that the charging server ended a session by writing two debug entries through the Parlay
 * plugin. The first is a one-line notice with the session ID. The second is a separator-headed
 * block containing the XML form of the session ID and end cause. Unlike the reservation callbacks,
 * it updates no Result and notifies nobody.
 */
package cmg.tools.ffs.plugins.parlay.callback;

import cmg.tools.ffs.plugins.parlay.Parlay;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpSessionEnded;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import org.csapi.cs.TpSessionEndedCause;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CallbackSessionEnded extends AbstractCallback {

	/**
	 * The method sessionEnded() will be called on the gateway side to report
	 * that a charging session was terminated by the charging server.
	 */
	public static void res(int sessionID, TpSessionEndedCause report, Parlay parlay) {
		parlay.logDebug( new Object[] {"The charging server terminated the session with ID " + sessionID} );
		StringBuilder reportMessage = new StringBuilder("---------- SessionEnded Data ----------\n");
		try {
			reportMessage.append( CallbackSessionEnded.logResponseRes(sessionID, report));
		} catch( Exception e ) {
			reportMessage.append("Error reading data, cause: ");
			reportMessage.append( e.getMessage() );
		}
		parlay.logDebug( new Object[] {reportMessage.toString()} );
	}
	
	private static String logResponseRes(int sessionID, TpSessionEndedCause report)
		throws Exception
	{
		Document document = new DocumentImpl();
		// The root is named after Parlay.dataType.ResponseData and stamped with
		// DateUtil.getDate(), instead of using the shared log header, because there is no request
		// number here.
		Element root = document.createElement(Parlay.dataType.ResponseData.toString());
		root.setAttributeNS(null, "datestamp", DateUtil.getDate());
		Element element = document.createElement("sessionID");
		element.setAttributeNS(null, "value", Integer.toString(sessionID));
		root.appendChild(element);
		document.appendChild(root);
		
		// The end cause element follows the sessionID element under the same root.
		root.appendChild( ParlayTpSessionEnded.toElement(report, document));
		return AbstractCallback.documentToString(document);
	}
	
}
