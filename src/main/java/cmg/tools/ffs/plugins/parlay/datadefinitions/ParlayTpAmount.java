package cmg.tools.ffs.plugins.parlay.datadefinitions;

import cmg.tools.ffs.plugins.parlay.util.FloatingNumber;

import org.csapi.cs.TpAmount;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParlayTpAmount
{
  /**
   * @param theAmount is a string representing the number of units for the amount.
   * @return the TpAmount based on its representation as a float number.
   *         When a float number must be converted into two int, there might be a loss of information.
   */
  public static TpAmount createTpAmount(String theAmount)
  {
    // Throws NumberFormatException for non-numeric text and NullPointerException for null.
    double amount = Double.parseDouble(theAmount);
    // The narrowing to float keeps about 7 significant digits. For example, "123456789" becomes
    // 123456792.
    FloatingNumber f = new FloatingNumber((float)amount);
    // The number from FloatingNumber is narrowed to int to fit TpAmount.
    return new TpAmount((int)f.getNumber(), f.getExponent());
  }
  
  /**
   * Converts TpAmount passed as parameter in the XML element ready to be included in the XML document passed as
   * parameter.
   */
  public static Element toElement(TpAmount amount, Document document)
  {
    Element root = document.createElement("TpAmount");

    Element element = document.createElement("Number");
    element.setAttributeNS(null, "value", Integer.toString(amount.Number));
    root.appendChild(element);

    element = document.createElement("Exponent");
    element.setAttributeNS(null, "value", Integer.toString(amount.Exponent));
    root.appendChild(element);

    return root;
  }

}
