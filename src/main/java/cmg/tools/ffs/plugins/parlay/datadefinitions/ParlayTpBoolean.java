package cmg.tools.ffs.plugins.parlay.datadefinitions;

public class ParlayTpBoolean
{

  /**
   * @param option the string value of a Boolean.
   * @return The corresponding Boolean value.
   */
  public static boolean createTpBoolean(String option) {
    boolean returnBoolean;
    // Only the exact lowercase string "true" gives true. "TRUE", "1" and null all give false.
    if ("true".equals(option)) {
      returnBoolean = true;
    } else {
      returnBoolean = false;
    }
    return returnBoolean;
  }
}
