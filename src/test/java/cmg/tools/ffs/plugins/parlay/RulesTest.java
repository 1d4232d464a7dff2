/*
 * Checks, without any server, the pieces the plug-in's actions are built from. These are the
 * conversion of step XML into Parlay addresses, charging parameters and volumes and back, decimal
 * text into TpAmount, and correlation type names into numbers. They also cover the
 * ParlaySessionHandler registry under concurrent use and the lookup of action classes by name.
 * Failures are checked by exact message through fails, so any change in wording breaks a test. The
 * registry test uses negative session IDs so they cannot meet the positive IDs ParlayTest expects
 * from the shared, process-wide handler.
 */
package cmg.tools.ffs.plugins.parlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.Example;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.action.ActionRelease;
import cmg.tools.ffs.plugins.parlay.action.Container;
import cmg.tools.ffs.plugins.parlay.callback.AbstractCallback;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpAddress;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpAmount;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpChargingParameterSet;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpCorrelationID;
import cmg.tools.ffs.plugins.parlay.datadefinitions.ParlayTpVolumeSet;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.csapi.TpAddress;
import org.csapi.TpAddressPlan;
import org.csapi.TpAddressPresentation;
import org.csapi.TpAddressScreening;
import org.csapi.cs.TpAmount;
import org.csapi.cs.TpChargingParameter;
import org.csapi.cs.TpChargingSessionID;
import org.csapi.cs.TpVolume;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rules the jobs rest on: parsing the step's XML values, amounts, correlation types, the
 * session registry and the action lookup.
 */
public class RulesTest
{
	private final Parlay parlay = new Parlay();

	/**
	 * Requires an Exception with exactly this message. If the call returns normally, fail throws
	 * an AssertionError, which is an Error and so escapes the catch and fails the test.
	 */
	private static void fails(String message, Callable<?> call)
	{
		try
		{
			call.call();
			fail("No exception, expected: " + message);
		} catch (Exception e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void addresses() throws Exception
	{
		// With only addrString given, the plan defaults to E164, the name to no_name, presentation
		// and screening to undefined, and the sub-address to an empty string.
		TpAddress address = ParlayTpAddress.createAddress(Example.document("<Address addrString=\"1\"/>"), this.parlay);
		assertSame(TpAddressPlan.P_ADDRESS_PLAN_E164, address.Plan);
		assertEquals("no_name", address.Name);
		assertSame(TpAddressPresentation.P_ADDRESS_PRESENTATION_UNDEFINED, address.Presentation);
		assertSame(TpAddressScreening.P_ADDRESS_SCREENING_UNDEFINED, address.Screening);
		assertEquals("", address.SubAddressString);

		address = ParlayTpAddress.createAddress(Example.document("<Address addrString=\"2\" plan=\"P_ADDRESS_PLAN_WRONG\" presentation=\"P_ADDRESS_PRESENTATION_ALLOWED\" screening=\"P_ADDRESS_SCREENING_NETWORK\"/>"), this.parlay);
		// An unknown plan name falls back to E164 instead of failing, while known presentation and
		// screening names are taken as given.
		assertSame(TpAddressPlan.P_ADDRESS_PLAN_E164, address.Plan);
		assertSame(TpAddressPresentation.P_ADDRESS_PRESENTATION_ALLOWED, address.Presentation);
		assertSame(TpAddressScreening.P_ADDRESS_SCREENING_NETWORK, address.Screening);

		assertEquals(2, ParlayTpAddress.createAddressSet(Example.document("<U><Address addrString=\"1\"/><Address addrString=\"2\" plan=\"P_ADDRESS_PLAN_SIP\"/></U>"), this.parlay).length);
		// A missing addrString fails, and so does an attribute the element does not know, such as
		// street.
		fails("The attribute \"addressAddrString\" is required in the <Address> element.",
				() -> ParlayTpAddress.createAddress(Example.document("<Address name=\"x\"/>"), this.parlay));
		fails("The attribute \"street\" in the element <Address>",
				() -> ParlayTpAddress.createAddress(Example.document("<Address addrString=\"1\" street=\"x\"/>"), this.parlay));
	}

	@Test
	public void chargingParameters() throws Exception
	{
		TpChargingParameter[] set = ParlayTpChargingParameterSet.createTpChargingParameterSet(Example.document("<P>"
				+ "<ChargingParameter id=\"1\" value=\"-7\" valueType=\"P_CHS_PARAMETER_INT32\"/>"
				+ "<ChargingParameter id=\"2\" value=\"2.5\" valueType=\"P_CHS_PARAMETER_FLOAT\"/>"
				+ "<ChargingParameter value=\"tariff\"/>"
				+ "<ChargingParameter id=\"3\" value=\"TRUE\" valueType=\"P_CHS_PARAMETER_BOOLEAN\"/>"
				+ "<ChargingParameter id=\"9\" value=\"AB\" valueType=\"P_CHS_PARAMETER_OCTETSET\"/></P>"));
		assertEquals(-7, set[0].ParameterValue.IntValue());
		assertEquals(2.5f, set[1].ParameterValue.FloatValue(), 0f);
		// A parameter without an id gets 0, and one without a valueType keeps its value as a
		// string.
		assertEquals(0, set[2].ParameterID);
		assertEquals("tariff", set[2].ParameterValue.StringValue());
		assertTrue(set[3].ParameterValue.BooleanValue());
		// OCTETSET takes character codes: AB gives 65 and 66, so index 1 is 66. Written back, the
		// codes are joined as decimal, giving 6566.
		assertEquals(66, set[4].ParameterValue.OctetValue()[1]);

		Document document = new DocumentImpl();
		document.appendChild(ParlayTpChargingParameterSet.toElement(set, document));
		String xml = AbstractCallback.documentToString(document);
		assertTrue(xml, xml.contains("<ParameterValue value=\"-7\" valueType=\"P_CHS_PARAMETER_INT32\"/>"));
		// Writing back adds the ID's name, and 3 maps to P_CHS_PARAM_CONFIRMATION_ID.
		assertTrue(xml, xml.contains("<ParameterID value=\"3\" valueName=\"P_CHS_PARAM_CONFIRMATION_ID\"/>"));
		assertTrue(xml, xml.contains("<ParameterValue value=\"6566\" valueType=\"P_CHS_PARAMETER_OCTETSET\"/>"));

		// INT32 values must be whole numbers, so 1.5 fails. A non-numeric id fails the same way,
		// and DATE is not an accepted value type.
		fails("Can not convert the value 1.5 to an Integer.", () -> ParlayTpChargingParameterSet.createTpChargingParameterSet(
				Example.document("<ChargingParameter value=\"1.5\" valueType=\"P_CHS_PARAMETER_INT32\"/>")));
		fails("Attribute <id>: Can not parse x to an Integer.", () -> ParlayTpChargingParameterSet.createTpChargingParameterSet(
				Example.document("<ChargingParameter id=\"x\"/>")));
		fails("TpChargingParameterValueType can not be: P_CHS_PARAMETER_DATE", () -> ParlayTpChargingParameterSet.createTpChargingParameterSet(
				Example.document("<ChargingParameter valueType=\"P_CHS_PARAMETER_DATE\"/>")));
	}

	@Test
	public void volumes() throws Exception
	{
		TpVolume[] volumes = ParlayTpVolumeSet.createTpVolumeSet(Example.document("<V><Volume unit=\"P_CHS_UNIT_OCTETS\" amount=\"32\"/><Volume unit=\"2048\" amount=\"1\"/></V>"));
		// A unit may be a P_CHS_UNIT name, where OCTETS gives 2, or a plain number such as 2048.
		assertEquals(2, volumes[0].Unit);
		assertEquals(32, volumes[0].Amount.Number);
		assertEquals(2048, volumes[1].Unit);
		fails("Attribute <unit>: Can not parse bytes to an Integer.",
				() -> ParlayTpVolumeSet.createTpVolumeSet(Example.document("<Volume unit=\"bytes\" amount=\"1\"/>")));
		// A non-numeric amount fails in TpAmount creation, with the NumberFormatException text
		// appended to the message.
		fails("Can not create TpAmount: For input string: \"lots\"",
				() -> ParlayTpVolumeSet.createTpVolumeSet(Example.document("<Volume unit=\"1\" amount=\"lots\"/>")));
	}

	@Test
	public void amountsAsNumberAndExponent()
	{
		// Each row holds input, number and exponent. 123456789 comes back as 123456792, the
		// nearest float, so amounts pass through float precision. 300 becomes 3 with exponent 2,
		// because trailing zeros move into the exponent.
		String[][] cases = {{"1.25", "125", "-2"}, {"0.01", "1", "-2"}, {"123456789", "123456792", "0"}, {"-2.5", "-25", "-1"}, {"300", "3", "2"}};
		for (String[] c : cases)
		{
			TpAmount amount = ParlayTpAmount.createTpAmount(c[0]);
			assertEquals(c[0], c[1] + "E" + c[2], amount.Number + "E" + amount.Exponent);
		}
	}

	@Test
	public void correlationTypes()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// No correlationType in the data gives type 0. The full name P_CHS_CORRELATION_MM gives 3,
		// and a short name such as MM gives 0 again.
		assertEquals(0, ParlayTpCorrelationID.createCorrelationID(0, data, this.parlay).CorrelationType);
		data.put("correlationType", "P_CHS_CORRELATION_MM");
		assertEquals(3, ParlayTpCorrelationID.createCorrelationID(5, data, this.parlay).CorrelationType);
		data.put("correlationType", "MM");
		assertEquals(0, ParlayTpCorrelationID.createCorrelationID(0, data, this.parlay).CorrelationType);
	}

	@Test
	public void sessionRegistry() throws Exception
	{
		ParlaySessionHandler handler = ParlaySessionHandler.getInstance();
		Result result = new Result(0L, false);
		// A session stays alive until sessionEnded. After that it is no longer alive but its
		// Result is still kept, and only sessionReleased drops the Result.
		handler.sessionCreated(new TpChargingSessionID(null, -100, 1), result);
		assertTrue(handler.isSessionAlive(-100));
		handler.sessionEnded(-100);
		assertFalse(handler.isSessionAlive(-100));
		assertSame(result, handler.getResult(-100));
		handler.sessionReleased(-100);
		assertFalse(handler.isSessionAlive(-100));
		assertNull(handler.getResult(-100));
		assertFalse(handler.isSessionAlive(-101));

		// Sessions registered from several threads at once, as action and callback threads do,
		// all stay alive until they are released.
		Thread[] threads = new Thread[4];
		// Each of four threads registers 20000 IDs in its own range, from -1000000·(t+1) downward,
		// so the ranges never overlap. Each ID must then be alive, which shows that concurrent
		// sessionCreated calls lose no entry.
		for (int t = 0; t < threads.length; t++)
		{
			int first = -1000000 * (t + 1);
			threads[t] = new Thread(() -> {
				for (int id = first; id > first - 20000; id--)
				{
					handler.sessionCreated(new TpChargingSessionID(null, id, 1), result);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads)
		{
			thread.join();
		}
		// t starts at 1 here, which gives the same ranges as t + 1 above. Each ID is released
		// after its check so none stays in the shared handler.
		for (int t = 1; t <= threads.length; t++)
		{
			for (int id = -1000000 * t; id > -1000000 * t - 20000; id--)
			{
				assertTrue("session " + id, handler.isSessionAlive(id));
				handler.sessionReleased(id);
			}
		}
	}

	@Test
	public void actionsByName() throws Exception
	{
		// Lookup is case-sensitive: release finds ActionRelease, and Release fails.
		assertTrue(new Container().getAction("release") instanceof ActionRelease);
		fails("Can not perform the action: Release", () -> new Container().getAction("Release"));
	}
}
