package cmg.tools.ffs.plugins.parlay.datadefinitions;

import java.util.Date;
import java.util.Vector;

import org.csapi.cs.TpAppInformation;
import org.csapi.cs.TpApplicationDescription;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds TpApplicationDescription objects from XML and converts them back to XML elements.
 */

public class ParlayTpApplicationDescription
{

  /**
   * @param applicationDescriptionText identify the application providing description of the Service Provider application.
   * @param document XML tree containing the application description which will be split in an array of
   *        TpAppInformationSet used by the constructor to build the ApplicationDescription.
   * @return the ApplicationDescription build out of the applicationDescriptionSring and the AppInformatinSet
   *         derived from the XML tree given as parameter.
   */
  public static TpApplicationDescription createTpApplicationDescription(String applicationDescriptionText,
      Document document)
      throws Exception
  {
    // The current-date default is used only when there is no document at all. A document without
    // AppInformation elements gives an empty set.
    if (null != document)
    {
      // parse document for (sub)elements <AppInformation>
      Vector<TpAppInformation> vecInformationSet = new Vector<TpAppInformation>();
      processNodeList(document.getChildNodes(), vecInformationSet);
      // convert Vector into array
      TpAppInformation[] appInformationSet = new TpAppInformation[vecInformationSet.size()];
      appInformationSet = vecInformationSet.toArray(appInformationSet);
      // construct the object <ApplicationDescription>
      return new TpApplicationDescription(applicationDescriptionText, appInformationSet);
    }
    else 
    {
      return createTpApplicationDescription(applicationDescriptionText);
    }
    
  }

  /**
   * Converts ApplicationDescription passed as parameter in the XML element ready to be included in the XML document
   * passed as parameter.
   */
  public static Element toElement(TpApplicationDescription applicationDescription, Document document)
  {
    Element root = document.createElement("TpApplicationDescription");

    Element element = document.createElement("Text");
    element.setAttributeNS(null, "value", applicationDescription.Text);
    root.appendChild(element);

    element = document.createElement("AppInformationSet");
    TpAppInformation[] appInformationSet = applicationDescription.AppInformation;
    // Each Timestamp is written to the attribute "value", the same attribute processNode reads
    // back.
    for (TpAppInformation appInformation : appInformationSet)
    {
      Element element_temp = document.createElement("AppInformation");
      element_temp.setAttributeNS(null, "value", appInformation.Timestamp());
      element.appendChild(element_temp);
    }
    root.appendChild(element);

    return root;
  }

  /** When no input document has been specified, the current date (DateTime) is set up as information */
  private static TpApplicationDescription createTpApplicationDescription(String applicationDescriptionText) {
    TpAppInformation oneInfo = new TpAppInformation();
    // The timestamp is Date.toString() of the current time, in the default time zone.
    oneInfo.Timestamp(new Date().toString());
    return new TpApplicationDescription(applicationDescriptionText, new TpAppInformation[] {oneInfo});
  }
  
  private static void processNodeList(NodeList nodelist, Vector<TpAppInformation> vecInformationSet)
  {
    if (null != nodelist)
    {
      for (int i = 0; i < nodelist.getLength(); i++)
      {
        processNode(nodelist.item(i), vecInformationSet);
      }
    }
  }

  /**
   * Walks the tree depth first, collecting AppInformation elements in document order, nested ones
   * included.
   */
  private static void processNode(Node node, Vector<TpAppInformation> vecInformationSet)
  {
    if (null != node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        if ("AppInformation".equals(node.getNodeName()))
        {
          TpAppInformation appInformation = new TpAppInformation();
          NamedNodeMap attributes = node.getAttributes();
          for (int i = 0; i < attributes.getLength(); i++)
          {
            Node attributeNode = attributes.item(i);
            // Other attributes are ignored without error. An AppInformation with no value
            // attribute is still added, with Timestamp never set.
            if ("value".equals(attributeNode.getNodeName()))
            {
              String theDate = attributeNode.getNodeValue();
              appInformation.Timestamp(theDate);
            }
          }
          vecInformationSet.add(appInformation);
        }
      }
      processNodeList(node.getChildNodes(), vecInformationSet);
    }
  }

}
