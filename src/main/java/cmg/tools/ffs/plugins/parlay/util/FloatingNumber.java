package cmg.tools.ffs.plugins.parlay.util;

import java.math.BigDecimal;

/**
 * A float split into an integer number and a power of ten: number x 10^exponent is the decimal
 * value Float.toString gives, e.g. 1.25f gives 125 and -2.
 */
public class FloatingNumber
{
	private final long number;
	private final int exponent;

	public FloatingNumber(float value)
	{
		BigDecimal decimal = new BigDecimal(Float.toString(value)).stripTrailingZeros();
		this.number = decimal.unscaledValue().longValue();
		this.exponent = -decimal.scale();
	}

	public long getNumber()
	{
		return this.number;
	}

	public int getExponent()
	{
		return this.exponent;
	}
}
