/*
 * Converts Parlay TpAddress values between XML and objects. createAddress and createAddressSet
 * walk every node of a DOM Document depth-first through processNodeList and processNode, which
 * turn each Address element into a TpAddress and collect them in document order. Attribute values
 * for plan, presentation and screening are looked up by name in three static maps, filled by
 * constructor() each time an Address element is met. The toElement methods work in the other
 * direction, writing one address or an array of addresses as child elements with value attributes.
 */
package cmg.tools.ffs.plugins.parlay.datadefinitions;

import cmg.tools.ffs.plugins.parlay.Parlay;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.csapi.TpAddress;
import org.csapi.TpAddressPlan;
import org.csapi.TpAddressPresentation;
import org.csapi.TpAddressScreening;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class parsing a Document for TpAddress elements and to create a TpAddress
 * object.
 */
public class ParlayTpAddress {
  /**
   * Maps the plan names accepted in the "plan" attribute to the int codes passed to
   * TpAddressPlan.from_int; it is empty until constructor() runs.
   */
  private static Map<String, Integer> address_plan = new HashMap<String, Integer>();
  /**
   * Screening names accepted in the "screening" attribute, mapped to codes for
   * TpAddressScreening.from_int.
   */
  private static Map<String, Integer> address_screening = new HashMap<String, Integer>();
  /**
   * Presentation names accepted in the "presentation" attribute, mapped to codes for
   * TpAddressPresentation.from_int.
   */
  private static Map<String, Integer> address_presentation = new HashMap<String, Integer>();

  /**
   * Called before each Address element is parsed; put replaces existing keys with the same values,
   * so repeated calls leave the maps unchanged after the first.
   */
  private static void constructor() {
    // fill the maps
    address_plan.put("P_ADDRESS_PLAN_NOT_PRESENT", new Integer(0));
    address_plan.put("P_ADDRESS_PLAN_UNDEFINED", new Integer(1));
    address_plan.put("P_ADDRESS_PLAN_IP", new Integer(2));
    address_plan.put("P_ADDRESS_PLAN_MULTICAST", new Integer(3));
    address_plan.put("P_ADDRESS_PLAN_UNICAST", new Integer(4));
    address_plan.put("P_ADDRESS_PLAN_E164", new Integer(5));
    address_plan.put("P_ADDRESS_PLAN_AESA", new Integer(6));
    address_plan.put("P_ADDRESS_PLAN_URL", new Integer(7));
    address_plan.put("P_ADDRESS_PLAN_NSAP", new Integer(8));
    address_plan.put("P_ADDRESS_PLAN_SMTP", new Integer(9));
    address_plan.put("P_ADDRESS_PLAN_X400", new Integer(11));
    address_plan.put("P_ADDRESS_PLAN_SIP", new Integer(12));
    address_plan.put("P_ADDRESS_PLAN_ANY", new Integer(13));

    address_presentation.put("P_ADDRESS_PRESENTATION_UNDEFINED", new Integer(0));
    address_presentation.put("P_ADDRESS_PRESENTATION_ALLOWED", new Integer(1));
    address_presentation.put("P_ADDRESS_PRESENTATION_RESTRICTED", new Integer(2));
    address_presentation.put("P_ADDRESS_PRESENTATION_ADDRESS_NOT_AVAILABLE", new Integer(3));

    address_screening.put("P_ADDRESS_SCREENING_UNDEFINED", new Integer(0));
    address_screening.put("P_ADDRESS_SCREENING_USER_VERIFIED_PASSED", new Integer(1));
    address_screening.put("P_ADDRESS_SCREENING_USER_NOT_VERIFIED", new Integer(2));
    address_screening.put("P_ADDRESS_SCREENING_USER_VERIFIED_FAILED", new Integer(3));
    address_screening.put("P_ADDRESS_SCREENING_NETWORK", new Integer(4));
  }

  /**
   * @param document
   *          containing an Address element
   * @return a TpAddress build out of the input Document
   */
  public static TpAddress createAddress(Document document, Parlay parlay) throws Exception {
    // Collects every Address element in the whole document and returns the first one found in
    // depth-first order, ignoring the rest; with no Address element the array is empty and
    // indexing it throws ArrayIndexOutOfBoundsException.
    Vector<TpAddress> vecAddress = new Vector<TpAddress>(); 
    // process the document => fill up the vecAddress with TpAddress read in the documents.
    // but in reality, the vecAddress will contain only one address
    processNodeList(document.getChildNodes(), vecAddress, parlay);
    // convert a Vector into array
    TpAddress[] addressSet = new TpAddress[vecAddress.size()];
    addressSet = vecAddress.toArray(addressSet);
    // return the only one address
    return addressSet[0];
  }

  /**
   * @param document
   *          containing an Address Set element
   * @return a TpAddress build out of the input Document
   */
  public static TpAddress[] createAddressSet(Document document, Parlay parlay) throws Exception {
    // Returns all Address elements as TpAddress objects in depth-first document order; a document
    // without any yields an empty array.
    Vector<TpAddress> vecAddress = new Vector<TpAddress>(); 
    processNodeList(document.getChildNodes(), vecAddress, parlay);
    // convert a Vector into array
    TpAddress[] addressSet = new TpAddress[vecAddress.size()];
    addressSet = vecAddress.toArray(addressSet);
    return addressSet;
  }

  private static void processNodeList(NodeList nodelist, Vector<TpAddress> vecAddress, Parlay parlay)
      throws Exception {
    // A null list simply adds nothing, which ends the recursion on nodes without children.
    if (null != nodelist) {
      for (int i = 0; i < nodelist.getLength(); i++) {
        processNode(nodelist.item(i), vecAddress, parlay);
      }
    }
  }

  /**
   * Converts the node if it is an Address element, then recurses into its children in every case.
   * An Address nested inside another is therefore also collected, after its parent.
   */
  private static void processNode(Node node, Vector<TpAddress> vecAddress, Parlay parlay) throws Exception {
    if (null != node) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        if ("Address".equals(node.getNodeName())) {
          // construct maps
          constructor();
          // default values
          TpAddressPlan addressPlan = TpAddressPlan.P_ADDRESS_PLAN_E164;
          // Defaults for attributes that are absent; only addrString has no usable default and is
          // checked after the loop.
          String addressAddrString = "";
          String addressName = "no_name";
          TpAddressPresentation addressPresentation = TpAddressPresentation.P_ADDRESS_PRESENTATION_UNDEFINED;
          TpAddressScreening addressScreening = TpAddressScreening.P_ADDRESS_SCREENING_UNDEFINED;
          String addressSubAddressString = "";

          NamedNodeMap attributes = node.getAttributes();
          for (int i = 0; i < attributes.getLength(); i++) {
            Node attributeNode = attributes.item(i);
            String theValue = attributeNode.getNodeValue();

            // For example, plan="P_ADDRESS_PLAN_SIP" looks up 12 and passes it to
            // TpAddressPlan.from_int; an unknown name only logs a warning and keeps the E164
            // default.
            if ("plan".equals(attributeNode.getNodeName()))
            {
              if (address_plan.containsKey(theValue))
                addressPlan = TpAddressPlan.from_int( address_plan.get( theValue ).intValue());
              else {
                String message = "Wrong value (" + theValue + ") for the address plan. Will use the default value (P_ADDRESS_PLAN_E164)";
                parlay.logWarning( new Object[] {message});
              }
            }
            else if ("addrString".equals(attributeNode.getNodeName()))
            {
              addressAddrString = theValue;
            }
            else if ("name".equals(attributeNode.getNodeName()))
            {
              addressName = theValue;
            }
            else if ("presentation".equals(attributeNode.getNodeName()))
            {
              // Unknown presentation names log a warning and keep the undefined default, the same
              // as for plan.
              if (address_presentation.containsKey(theValue))
                addressPresentation =
                    TpAddressPresentation.from_int( address_presentation.get( theValue ).intValue());
              else {
                String message = "Wrong value (" + theValue + ") for the address presentation. "
                  + "Will use the default value (P_ADDRESS_PRESENTATION_UNDEFINED)";
                parlay.logWarning( new Object[] {message});
              }
            }
            else if ("screening".equals(attributeNode.getNodeName()))
            {
              // Unknown screening names log a warning and keep the undefined default.
              if (address_screening.containsKey(theValue))
                addressScreening =
                    TpAddressScreening.from_int( address_screening.get( theValue ).intValue());
              else {
                String message = "Wrong value (" + theValue + ") for the address screening. "
                  + "Will use the default value (P_ADDRESS_SCREENING_UNDEFINED)";
                parlay.logWarning( new Object[] {message});
              }
            }
            else if ("subAddressString".equals(attributeNode.getNodeName()))
            {
              addressSubAddressString = theValue;
            }
            else
            {
              // Any attribute other than the six handled ones aborts parsing of the whole document
              // with an exception.
              throw new Exception("The attribute \"" + attributeNode.getNodeName()
                  + "\" in the element <Address>");
            }
          }
          // be sure that addressAddrString has been given
          if ("".equals(addressAddrString)) {
            // A missing or empty addrString aborts parsing, so every collected address has a
            // non-empty address string.
            throw new Exception("The attribute \"addressAddrString\" is required in the <Address> element.");
          }
          // store the address in the vector
          TpAddress address =
              new TpAddress(addressPlan, addressAddrString, addressName, addressPresentation,
                  addressScreening, addressSubAddressString);
          // Added before the children are processed, so this address precedes any Address elements
          // nested inside it.
          vecAddress.add(address);
        }
      }
      // Recursion runs for every node type, so Address elements are found at any depth, including
      // inside non-Address elements.
      processNodeList(node.getChildNodes(), vecAddress, parlay);
    }
  }

  /**
   * Converts TpAddress passed as parameter in the XML element ready to be included in the XML document passed as
   * parameter.
   */
  public static Element toElement(TpAddress tpAddress, Document document) {
    // Each TpAddress field becomes a child element carrying a value attribute, in a fixed order:
    // Plan, AddrString, Name, Presentation, Screening, SubAddressString.
    Element root = document.createElement("TpAddress");

    Element element = document.createElement("Plan");
    // Enumerated fields carry both the numeric code from value() and the toString name as
    // valueName, so the log shows both forms.
    element.setAttributeNS(null, "value", Integer.toString(tpAddress.Plan.value()));
    element.setAttributeNS(null, "valueName", tpAddress.Plan.toString());
    root.appendChild(element);

    element = document.createElement("AddrString");
    element.setAttributeNS(null, "value", tpAddress.AddrString);
    root.appendChild(element);

    element = document.createElement("Name");
    element.setAttributeNS(null, "value", tpAddress.Name);
    root.appendChild(element);

    element = document.createElement("Presentation");
    element.setAttributeNS(null, "value", Integer.toString(tpAddress.Presentation.value()));
    element.setAttributeNS(null, "valueName", tpAddress.Presentation.toString());
    root.appendChild(element);

    element = document.createElement("Screening");
    element.setAttributeNS(null, "value", Integer.toString(tpAddress.Screening.value()));
    element.setAttributeNS(null, "valueName", tpAddress.Screening.toString());
    root.appendChild(element);

    element = document.createElement("SubAddressString");
    element.setAttributeNS(null, "value", tpAddress.SubAddressString);
    root.appendChild(element);

    return root;
  }

  /**
   * Converts TpAddress passed as parameter in the XML element ready to be included in the XML document passed as
   * parameter.
   */
  public static Element toElement(TpAddress[] tpAddress, Document document) {
    // Wraps one TpAddress element per array entry, in array order; an empty array gives an empty
    // TpAddressSet element.
    Element root = document.createElement("TpAddressSet");
    for (TpAddress address : tpAddress)
    {
      root.appendChild(toElement(address, document));
    }
    return root;
  }

}
