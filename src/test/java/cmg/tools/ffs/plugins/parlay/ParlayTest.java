/*
 * Runs each action of the Parlay plug-in through exec with a map of step data, as the host does,
 * against the servers ChargingServers starts. It then checks the status, message, traffic XML and
 * session registry of each Result. One shared plug-in, connected in connect and terminated in
 * disconnect, serves most tests. Tests that need another service name, debug logging or their own
 * terminate build a separate Parlay. Each test gets a fresh model number, and steps after create
 * pass no session ID, so they act on the session created earlier under that model.
 */
package cmg.tools.ffs.plugins.parlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.Example;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.Status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job of the plug-in, run as the host runs it, against the naming service and the charging
 * server stand-in.
 */
public class ParlayTest
{
	private static final String APP = "applicationDescriptionText";
	/**
	 * One INT32 charging parameter. rateReq needs at least one, as the empty set in
	 * rateReqAndItsError shows.
	 */
	private static final String PARAMETERS = "<P><ChargingParameter id=\"1\" value=\"1204\" valueType=\"P_CHS_PARAMETER_INT32\"/></P>";
	private static Parlay parlay;
	/**
	 * Static because JUnit makes a new instance per test method, so the counter must outlive
	 * instances to keep model numbers distinct.
	 */
	private static long models = 0;
	private long model;

	@BeforeClass
	public static void connect() throws Exception
	{
		parlay = new Parlay();
		parlay.init(true, ChargingServers.initArguments("ChargingManager"));
	}

	@AfterClass
	public static void disconnect()
	{
		parlay.terminate();
	}

	@Before
	public void newModel()
	{
		// Pre-increment makes the first model 1, never 0.
		this.model = ++models;
	}

	private Result run(Parlay plugin, boolean logData, String... keyValues) throws Exception
	{
		Map<String, Object> data = new HashMap<String, Object>();
		// keyValues alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key. Values starting with < are parsed into a DOM document, and all others
		// stay strings.
		for (int i = 0; i < keyValues.length; i += 2)
		{
			data.put(keyValues[i], keyValues[i + 1].startsWith("<") ? Example.document(keyValues[i + 1]) : keyValues[i + 1]);
		}
		// Holding the result's lock keeps a late answer out, so a step that did not wait for its
		// answer is still seen as started.
		Result result = new Result(this.model, logData);
		synchronized (result)
		{
			plugin.exec(data, result);
			assertNotEquals("exec returned before the answer", Status.Started, result.getStatus());
		}
		return result;
	}

	private Result run(String... keyValues) throws Exception
	{
		return this.run(parlay, true, keyValues);
	}

	private Result ok(String... keyValues) throws Exception
	{
		Result result = this.run(keyValues);
		// The result's message is the assertion text, so a server error shows in the test report.
		assertEquals(result.getMessage(), Status.OK, result.getStatus());
		return result;
	}

	private static String in(Result result, String path) throws Exception
	{
		// Parses the incoming traffic again on each call, which only works for a Result run with
		// logData true, since otherwise the traffic is null.
		return XPathFactory.newInstance().newXPath().evaluate(path, Example.document(result.getIncommingTrafficData()));
	}

	/** Number and exponent of the TpAmount at the path in the response, e.g. "775E-2". */
	private static String amount(Result result, String path) throws Exception
	{
		// Joins the two attributes, so a TpAmount with number 775 and exponent -2 reads 775E-2,
		// that is 7.75.
		return in(result, path + "/TpAmount/Number/@value") + "E" + in(result, path + "/TpAmount/Exponent/@value");
	}

	private static String price(Result result, String name) throws Exception
	{
		return amount(result, "//TpChargingPrice[@variableName='" + name + "']");
	}

	/** The amount of the unit in the named volume set of the response. */
	private static String units(Result result, String name, int unit) throws Exception
	{
		return amount(result, "//TpVolumeSet[@variableName='" + name + "']/TpVolume[TpUnitID/@value='" + unit + "']");
	}

	private int create(Parlay plugin) throws Exception
	{
		Result result = this.run(plugin, true, "action", "createChargingSession", "address", "<Address addrString=\"46700000001\"/>");
		assertEquals(result.getMessage(), Status.OK, result.getStatus());
		// The session ID comes from the response. Later steps of the same model act on this
		// session.
		return Integer.parseInt(in(result, "//ChargingSessionID/@value"));
	}

	private void reserveAmount(String amount) throws Exception
	{
		// Reserves the amount in EUR with a minimum of 1 and requires OK.
		this.ok("action", "reserveAmountReq", APP, "t", "chargingParameterSet", PARAMETERS, "preferredAmount", amount, "preferredCurrency", "EUR",
				"minimumAmount", "1", "minimumCurrency", "EUR");
	}

	private void reserveSeconds(String seconds) throws Exception
	{
		this.ok("action", "reserveUnitReq", APP, "t", "chargingParameterSet", PARAMETERS, "volumes", "<V><Volume unit=\"P_CHS_UNIT_SECONDS\" amount=\"" + seconds + "\"/></V>");
	}

	private Result debitAmount(String amount) throws Exception
	{
		// Returns the Result unchecked so callers can test a refused debit.
		return this.run("action", "debitAmountReq", APP, "t", "amount", amount, "currency", "EUR", "closeReservation", "false");
	}

	@Test
	public void connectsByDefaultNameWithoutNameServiceName() throws Exception
	{
		Parlay plugin = new Parlay();
		plugin.init(true, ChargingServers.initArguments(null));
		// With no serviceName in the arguments, the plug-in must still reach the server registered
		// under the default name.
		assertTrue(this.create(plugin) > 0);
		plugin.terminate();
	}

	@Test
	public void terminateShutsTheCallbackDown() throws Exception
	{
		Parlay plugin = new Parlay();
		plugin.init(true, ChargingServers.initArguments("ChargingManager"));
		plugin.terminate();
		try
		{
			// The callback object must no longer answer after terminate. Only a CORBA
			// SystemException passes, caught by the empty catch.
			plugin.ipAppChargingSession.extendLifeTimeRes(0, 0);
			fail("The callback still answers after terminate");
		} catch (org.omg.CORBA.SystemException e)
		{
		}
	}

	@Test
	public void createChargingSession() throws Exception
	{
		Result result = this.ok("action", "createChargingSession", "address", "<Address addrString=\"46700000001\"/>", "correlationType", "P_CHS_CORRELATION_VOICE");
		int id = Integer.parseInt(in(result, "//ChargingSessionID/@value"));
		// The ID in the response must equal the one kept in the Result's State, which later steps
		// rely on.
		assertEquals(id, ((State) result.getState()).getSessionID());
		assertEquals("1", in(result, "//RequestNumberFirstRequest/@value"));
		assertTrue(ParlaySessionHandler.getInstance().isSessionAlive(id));
		// The type name P_CHS_CORRELATION_VOICE goes out on the wire as value 1.
		assertTrue(result.getOutgoingTrafficData().contains("<CorrelationType value=\"1\"/>"));
	}

	@Test
	public void createSplitChargingSession() throws Exception
	{
		Result result = this.ok("action", "createSplitChargingSession", "address", "<U><Address addrString=\"1\"/><Address addrString=\"2\"/></U>");
		assertTrue(ParlaySessionHandler.getInstance().isSessionAlive(Integer.parseInt(in(result, "//ChargingSessionID/@value"))));
		// Splitting yields one more piece than there are occurrences, hence the -1. Two users give
		// two TpAddress elements.
		assertEquals(2, result.getOutgoingTrafficData().split("<TpAddress>").length - 1);
	}

	@Test
	public void reserveAmountReq() throws Exception
	{
		this.create(parlay);
		Result result = this.ok("action", "reserveAmountReq", APP, "t", "chargingParameterSet", PARAMETERS, "preferredAmount", "10.50",
				"preferredCurrency", "EUR", "minimumAmount", "5", "minimumCurrency", "EUR");
		// 10.50 loses its trailing zero: number 105, exponent -1.
		assertEquals("105E-1", price(result, "reservedAmount"));
		assertEquals("600", in(result, "//sessionTimeLeft/@value"));
		// create hands out 1 as the first request number and the reservation uses it, so 2 comes
		// next in both the response and the State.
		assertEquals("2", in(result, "//requestNumberNextRequest/@value"));
		assertEquals(2, ((State) result.getState()).nextRequestNumber());
	}

	@Test
	public void reserveUnitReq() throws Exception
	{
		this.create(parlay);
		Result result = this.ok("action", "reserveUnitReq", APP, "t", "chargingParameterSet", PARAMETERS, "volumes", "<V><Volume unit=\"P_CHS_UNIT_SECONDS\" amount=\"60\"/></V>");
		// Unit 3 stands for P_CHS_UNIT_SECONDS here, and 60 is carried as 6 with exponent 1.
		assertEquals("6E1", units(result, "reservedUnits", 3));
	}

	@Test
	public void debitAmountReq() throws Exception
	{
		this.create(parlay);
		this.reserveAmount("10");
		Result result = this.debitAmount("2.25");
		assertEquals(Status.OK, result.getStatus());
		assertEquals("225E-2", price(result, "debitedAmount"));
		// 10 reserved minus 2.25 debited leaves 7.75, that is 775E-2.
		assertEquals("775E-2", price(result, "reservedAmount"));
	}

	@Test
	public void debitUnitReq() throws Exception
	{
		this.create(parlay);
		this.reserveSeconds("60");
		Result result = this.ok("action", "debitUnitReq", APP, "t", "volumes", "<V><Volume unit=\"P_CHS_UNIT_SECONDS\" amount=\"20\"/></V>", "closeReservation", "false");
		// 60 seconds reserved minus 20 debited leaves 40, carried as 4E1.
		assertEquals("4E1", units(result, "reservedUnitsLeft", 3));
	}

	@Test
	public void creditAmountReq() throws Exception
	{
		this.create(parlay);
		this.reserveAmount("10");
		this.debitAmount("4");
		Result result = this.ok("action", "creditAmountReq", APP, "t", "amount", "1", "currency", "EUR", "closeReservation", "false");
		assertEquals("1E0", price(result, "creditedAmount"));
		// 10 reserved, 4 debited and 1 credited back: 10 - 4 + 1 = 7.
		assertEquals("7E0", price(result, "reservedAmount"));
	}

	@Test
	public void creditUnitReqClosingTheReservation() throws Exception
	{
		this.create(parlay);
		this.reserveSeconds("60");
		Result result = this.ok("action", "creditUnitReq", APP, "t", "volumes", "<V><Volume unit=\"P_CHS_UNIT_SECONDS\" amount=\"5\"/></V>", "closeReservation", "true");
		assertEquals("5E0", units(result, "creditedVolumes", 3));
		// With closeReservation true the reservation is emptied, so reservedUnitsLeft lists no
		// volume at all.
		assertEquals("0", in(result, "count(//TpVolumeSet[@variableName='reservedUnitsLeft']/TpVolume)"));
	}

	@Test
	public void directDebitAndCreditAmountReq() throws Exception
	{
		this.create(parlay);
		Result result = this.ok("action", "directDebitAmountReq", APP, "t", "chargingParameterSet", PARAMETERS, "amount", "1.5", "currency", "EUR");
		assertEquals("15E-1", price(result, "debitedAmount"));
		result = this.ok("action", "directCreditAmountReq", APP, "t", "chargingParameterSet", PARAMETERS, "amount", "0.5", "currency", "EUR");
		assertEquals("5E-1", price(result, "creditedAmount"));
		// The debit uses request number 1 and the credit uses 2, so 3 is next.
		assertEquals("3", in(result, "//requestNumberNextRequest/@value"));
	}

	@Test
	public void directDebitAndCreditUnitReq() throws Exception
	{
		this.create(parlay);
		Result result = this.ok("action", "directDebitUnitReq", APP, "t", "chargingParameterSet", PARAMETERS, "volumes", "<V><Volume unit=\"P_CHS_UNIT_OCTETS\" amount=\"700\"/></V>");
		// Unit 2 is P_CHS_UNIT_OCTETS, and 700 is carried as 7E2.
		assertEquals("7E2", units(result, "debitedVolumes", 2));
		result = this.ok("action", "directCreditUnitReq", APP, "t", "chargingParameterSet", PARAMETERS, "volumes", "<V><Volume unit=\"P_CHS_UNIT_OCTETS\" amount=\"8\"/></V>");
		assertEquals("8E0", units(result, "creditedVolumes", 2));
	}

	@Test
	public void extendLifeTimeReq() throws Exception
	{
		this.create(parlay);
		Result result = this.ok("action", "extendLifeTimeReq");
		assertEquals("600", in(result, "//sessionTimeLeft/@value"));
	}

	@Test
	public void rateReqAndItsError() throws Exception
	{
		this.create(parlay);
		Result result = this.ok("action", "rateReq", "chargingParameterSet", PARAMETERS);
		// The price 0.05 arrives as number 5 with exponent -2.
		assertEquals("5E-2", price(result, "Price"));
		assertEquals("600", in(result, "//TpDuration[@variableName='validityTimeLeft']/@value"));
		// An empty parameter set gives an error answer rather than an exception. The status is
		// Failed and the error's name appears in the incoming traffic.
		result = this.run("action", "rateReq", "chargingParameterSet", "<P/>");
		assertEquals(Status.Failed, result.getStatus());
		assertEquals("P_CHS_ERR_PARAMETER", in(result, "//TpChargingError/@valueName"));
	}

	@Test
	public void getAmountUnitAndLifeTimeLeft() throws Exception
	{
		this.create(parlay);
		this.reserveAmount("3");
		this.reserveSeconds("30");
		assertEquals("3E0", price(this.ok("action", "getAmountLeft"), "reservationAmountLeft"));
		assertEquals("3E1", units(this.ok("action", "getUnitLeft"), "reservationVolumeLeft", 3));
		assertEquals("600", in(this.ok("action", "getLifeTimeLeft"), "//reservationTimeLeft/@value"));
	}

	@Test
	public void releaseForgetsTheSession() throws Exception
	{
		int id = this.create(parlay);
		Result result = this.ok("action", "release");
		// Nothing was requested after create, so release sends the first request number, 1.
		assertTrue(result.getOutgoingTrafficData().contains("<requestNumber value=\"1\"/>"));
		assertFalse(ParlaySessionHandler.getInstance().isSessionAlive(id));
		assertNull(ParlaySessionHandler.getInstance().getResult(id));
		// Once released, the model has no session left, so the next step ends in Exception instead
		// of reaching the server.
		assertEquals(Status.Exception, this.run("action", "getLifeTimeLeft").getStatus());
	}

	@Test
	public void serverEndsTheSession() throws Exception
	{
		Parlay plugin = new Parlay();
		// Debug logging writes the server's session-ended callback to System.out, which is
		// captured below.
		plugin.setLogDebug(true);
		plugin.init(true, ChargingServers.initArguments("Short"));
		int id = this.create(plugin);
		assertTrue(ParlaySessionHandler.getInstance().isSessionAlive(id));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			// Sessions of the Short server last one second. Waiting 2.5 s gives the server time to
			// end the session and call back.
			Thread.sleep(2500);
		} finally
		{
			// Restoring System.out in finally keeps other tests from writing into the buffer if
			// the sleep is interrupted.
			System.setOut(out);
		}
		assertFalse(ParlaySessionHandler.getInstance().isSessionAlive(id));
		assertTrue(log.toString(), log.toString().contains("<TpSessionEndedCause value=\"1\" valueName=\"P_CHS_CAUSE_TIMER_EXPIRED\"/>"));
		plugin.terminate();
	}

	@Test
	public void debitAboveTheReservationFails() throws Exception
	{
		this.create(parlay);
		this.reserveAmount("2");
		Result result = this.debitAmount("3");
		assertEquals(Status.Failed, result.getStatus());
		assertEquals("P_CHS_ERR_NO_DEBIT", result.getMessage());
		// The refused debit still used request number 2, so 3 is next. It also left the
		// reservation of 2 untouched, which the debit of 2 that follows shows.
		assertEquals("3", in(result, "//requestNumberNextRequest/@value"));
		assertEquals(Status.OK, this.debitAmount("2").getStatus());
	}

	@Test
	public void serverExceptionGivesAnException() throws Exception
	{
		this.create(parlay);
		this.reserveAmount("2");
		Result result = this.run("action", "debitAmountReq", APP, "t", "amount", "1", "currency", "USD", "closeReservation", "false");
		assertEquals(Status.Exception, result.getStatus());
		// A server exception, here for a currency other than the session's EUR, becomes
		// Status.Exception with the exception's extra information in the message.
		assertEquals("java.lang.Exception: ExtraInformation: The session is charged in EUR, not USD", result.getMessage());
	}

	@Test
	public void mistakesInTheStep() throws Exception
	{
		Result result = this.run("action", "reserveAmount");
		assertEquals(Status.Exception, result.getStatus());
		// Action names must match exactly, and reserveAmount is not one.
		assertEquals("Can not perform the action: reserveAmount", result.getMessage());
		assertEquals("The mandatory key <action> is missing.", this.run("address", "<Address addrString=\"1\"/>").getMessage());
		// A missing action comes back as the bare message. An error raised inside an action
		// carries the java.lang.Exception prefix.
		assertEquals("java.lang.Exception: The mandatory key <address> is missing.", this.run("action", "createSplitChargingSession").getMessage());
		result = this.run("action", "createChargingSession", "address", "<Address addrString=\"1\" colour=\"red\"/>");
		assertEquals(Status.Exception, result.getStatus());
		// Attributes that an element does not know are rejected by name.
		assertEquals("java.lang.Exception: The attribute \"colour\" in the element <Address>", result.getMessage());
	}

	@Test
	public void trafficIsLoggedOnlyWhenAsked() throws Exception
	{
		// With logData false the step still succeeds, but no traffic text is kept in either
		// direction.
		Result result = this.run(parlay, false, "action", "createChargingSession", "address", "<Address addrString=\"1\"/>");
		assertEquals(Status.OK, result.getStatus());
		assertNull(result.getOutgoingTrafficData());
		assertNull(result.getIncommingTrafficData());
	}
}
