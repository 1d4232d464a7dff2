/*
 * Runs a small JacORB charging server: main reads key=value arguments, binds the manager in the
 * naming service, and each created session gets its own servant with a rising id. Every ...Req
 * operation first checks the session id and that the request number equals the one expected, then
 * checks amounts, volumes and currency and updates the reservation or direct totals under that
 * session's lock. Answers reach the application's IpAppChargingSession later, through one
 * scheduler thread that also ends sessions every 200 ms once their lifetime has run out. After
 * release or expiry, the session's calls fail with P_INVALID_SESSION_ID.
 */
package chargingserver;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.csapi.P_INVALID_AMOUNT;
import org.csapi.P_INVALID_CURRENCY;
import org.csapi.P_INVALID_SESSION_ID;
import org.csapi.TpAddress;
import org.csapi.cs.IpAppChargingSession;
import org.csapi.cs.IpChargingManagerHelper;
import org.csapi.cs.IpChargingManagerPOA;
import org.csapi.cs.IpChargingSessionHelper;
import org.csapi.cs.IpChargingSessionPOA;
import org.csapi.cs.P_INVALID_ACCOUNT;
import org.csapi.cs.P_INVALID_REQUEST_NUMBER;
import org.csapi.cs.P_INVALID_USER;
import org.csapi.cs.P_INVALID_VOLUME;
import org.csapi.cs.TpAmount;
import org.csapi.cs.TpApplicationDescription;
import org.csapi.cs.TpChargingError;
import org.csapi.cs.TpChargingParameter;
import org.csapi.cs.TpChargingPrice;
import org.csapi.cs.TpChargingSessionID;
import org.csapi.cs.TpCorrelationID;
import org.csapi.cs.TpMerchantAccountID;
import org.csapi.cs.TpPriceVolume;
import org.csapi.cs.TpSessionEndedCause;
import org.csapi.cs.TpVolume;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Stand-in for a Parlay/OSA charging server: a small JacORB program with an IpChargingManager
 * bound in a naming service and one IpChargingSession servant per session, keeping each session's
 * reservation, running totals, request numbers and lifetime. Answers to the ...Req operations go
 * to the application's IpAppChargingSession from another thread, after the call has returned.
 * <p>
 * Arguments, key=value: ns (naming service, default corbaloc::localhost:12000/NameService), name
 * (default ChargingManager), lifetime (seconds, default 600), tariff (price per unit, default
 * 0.05), currency (default EUR), unit (the tariff's TpUnitID, default 1).
 */
public class ChargingServer extends IpChargingManagerPOA
{
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	private final AtomicInteger lastSessionID = new AtomicInteger();
	private final ScheduledExecutorService answers = Executors.newSingleThreadScheduledExecutor();
	private final POA poa;
	private final long lifetime;
	private final TpPriceVolume tariff;

	public ChargingServer(POA poa, long lifetime, TpPriceVolume tariff)
	{
		this.poa = poa;
		this.lifetime = lifetime;
		this.tariff = tariff;
		this.answers.scheduleWithFixedDelay(this::endExpiredSessions, 200, 200, TimeUnit.MILLISECONDS);
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("ns", "corbaloc::localhost:12000/NameService");
		settings.put("name", "ChargingManager");
		settings.put("lifetime", "600");
		settings.put("tariff", "0.05");
		settings.put("currency", "EUR");
		settings.put("unit", "1");
		for (String arg : args)
		{
			settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}

		Properties properties = new Properties();
		properties.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		properties.put("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		ORB orb = ORB.init(new String[0], properties);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();

		TpPriceVolume tariff = new TpPriceVolume(new TpChargingPrice(settings.get("currency"), amount(new BigDecimal(settings.get("tariff")))),
				new TpVolume(new TpAmount(1, 0), Integer.parseInt(settings.get("unit"))));
		ChargingServer manager = new ChargingServer(poa, Long.parseLong(settings.get("lifetime")) * 1000, tariff);
		NamingContextExt naming = NamingContextExtHelper.narrow(orb.string_to_object(settings.get("ns")));
		naming.rebind(naming.to_name(settings.get("name")), IpChargingManagerHelper.narrow(poa.servant_to_reference(manager)));
		System.out.println("Charging server bound as " + settings.get("name") + " in " + settings.get("ns"));
		orb.run();
	}

	@Override
	public TpChargingSessionID createChargingSession(IpAppChargingSession appChargingSession, String sessionDescription,
			TpMerchantAccountID merchantAccount, TpAddress user, TpCorrelationID correlationID) throws P_INVALID_USER, P_INVALID_ACCOUNT
	{
		return this.createSplitChargingSession(appChargingSession, sessionDescription, merchantAccount, new TpAddress[] {user}, correlationID);
	}

	@Override
	public TpChargingSessionID createSplitChargingSession(IpAppChargingSession appChargingSession, String sessionDescription,
			TpMerchantAccountID merchantAccount, TpAddress[] users, TpCorrelationID correlationID) throws P_INVALID_USER, P_INVALID_ACCOUNT
	{
		if (users.length == 0)
		{
			throw new P_INVALID_USER("No user address given");
		}
		Session session = new Session(this.lastSessionID.incrementAndGet(), appChargingSession);
		this.sessions.put(session.id, session);
		try
		{
			return new TpChargingSessionID(IpChargingSessionHelper.narrow(this.poa.servant_to_reference(session)), session.id, session.expected);
		} catch (Exception e)
		{
			throw new org.omg.CORBA.INTERNAL(e.toString());
		}
	}

	private void endExpiredSessions()
	{
		for (Session session : this.sessions.values())
		{
			if (session.timeLeft() == 0 && this.sessions.remove(session.id) != null)
			{
				this.answer(() -> session.app.sessionEnded(session.id, TpSessionEndedCause.P_CHS_CAUSE_TIMER_EXPIRED));
			}
		}
	}

	private void answer(Runnable callback)
	{
		this.answers.execute(() -> {
			try
			{
				callback.run();
			} catch (Exception e)
			{
				System.out.println("Callback to the application failed: " + e);
			}
		});
	}

	static BigDecimal decimal(TpAmount amount)
	{
		return BigDecimal.valueOf(amount.Number).scaleByPowerOfTen(amount.Exponent);
	}

	static TpAmount amount(BigDecimal decimal)
	{
		BigDecimal stripped = decimal.stripTrailingZeros();
		return new TpAmount(stripped.unscaledValue().intValue(), -stripped.scale());
	}

	/**
	 * One charging session: its reservation (an amount in one currency, and volumes per unit), the
	 * running totals of direct debits and credits, the request number it expects and its end time.
	 */
	private class Session extends IpChargingSessionPOA
	{
		private final int id;
		private final IpAppChargingSession app;
		private int expected = 1;
		private long endsAt;
		private String currency;
		private BigDecimal reserved = BigDecimal.ZERO;
		private final Map<Integer, BigDecimal> reservedUnits = new HashMap<Integer, BigDecimal>();
		private BigDecimal directTotal = BigDecimal.ZERO;
		private final Map<Integer, BigDecimal> directUnits = new HashMap<Integer, BigDecimal>();

		Session(int id, IpAppChargingSession app)
		{
			this.id = id;
			this.app = app;
			this.endsAt = System.currentTimeMillis() + lifetime;
		}

		int timeLeft()
		{
			return (int) Math.max(0, (this.endsAt - System.currentTimeMillis() + 999) / 1000);
		}

		private void check(int sessionID) throws P_INVALID_SESSION_ID
		{
			if (sessionID != this.id || !sessions.containsKey(sessionID))
			{
				throw new P_INVALID_SESSION_ID("Unknown session " + sessionID);
			}
		}

		private void check(int sessionID, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER
		{
			this.check(sessionID);
			if (requestNumber != this.expected)
			{
				throw new P_INVALID_REQUEST_NUMBER("Expected request number " + this.expected + ", got " + requestNumber);
			}
		}

		/**
		 * The price's value, once it is above zero and in the currency given, if one is.
		 */
		private BigDecimal check(TpChargingPrice price, String currency) throws P_INVALID_AMOUNT, P_INVALID_CURRENCY
		{
			BigDecimal value = decimal(price.Amount);
			if (value.signum() <= 0)
			{
				throw new P_INVALID_AMOUNT("The amount must be above zero");
			}
			if (null != currency && !currency.equals(price.Currency))
			{
				throw new P_INVALID_CURRENCY("The session is charged in " + currency + ", not " + price.Currency);
			}
			return value;
		}

		/**
		 * Takes a request that passed every check: the session is charged in the price's currency
		 * from now on, and the number expected next is returned.
		 */
		private int next(TpChargingPrice... prices)
		{
			for (TpChargingPrice price : prices)
			{
				this.currency = price.Currency;
			}
			return ++this.expected;
		}

		private void check(TpVolume[] volumes) throws P_INVALID_VOLUME
		{
			for (TpVolume volume : volumes)
			{
				if (decimal(volume.Amount).signum() <= 0)
				{
					throw new P_INVALID_VOLUME("The volume must be above zero");
				}
			}
		}

		private TpChargingPrice price(BigDecimal value)
		{
			return new TpChargingPrice(null == this.currency ? tariff.Price.Currency : this.currency, amount(value));
		}

		private TpVolume[] volumes(Map<Integer, BigDecimal> units)
		{
			return units.entrySet().stream().map(e -> new TpVolume(amount(e.getValue()), e.getKey())).toArray(TpVolume[]::new);
		}

		/**
		 * Adds each volume, times the sign, to the units; false when a unit would go below zero, which
		 * leaves the units unchanged.
		 */
		private boolean add(Map<Integer, BigDecimal> units, TpVolume[] volumes, int sign, boolean floorAtZero)
		{
			Map<Integer, BigDecimal> result = new HashMap<Integer, BigDecimal>(units);
			for (TpVolume volume : volumes)
			{
				BigDecimal value = result.getOrDefault(volume.Unit, BigDecimal.ZERO).add(decimal(volume.Amount).multiply(BigDecimal.valueOf(sign)));
				if (floorAtZero && value.signum() < 0)
				{
					return false;
				}
				result.put(volume.Unit, value);
			}
			units.clear();
			units.putAll(result);
			return true;
		}

		@Override
		public synchronized void reserveAmountReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
				TpChargingPrice preferredAmount, TpChargingPrice minimumAmount, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_AMOUNT, P_INVALID_CURRENCY
		{
			this.check(sessionID, requestNumber);
			BigDecimal preferred = this.check(preferredAmount, this.currency);
			BigDecimal minimum = this.check(minimumAmount, preferredAmount.Currency);
			int next = this.next(preferredAmount);
			if (preferred.compareTo(minimum) < 0)
			{
				answer(() -> this.app.reserveAmountErr(this.id, requestNumber, TpChargingError.P_CHS_ERR_PARAMETER, next));
				return;
			}
			this.reserved = this.reserved.add(preferred);
			int timeLeft = this.timeLeft();
			answer(() -> this.app.reserveAmountRes(this.id, requestNumber, preferredAmount, timeLeft, next));
		}

		@Override
		public synchronized void reserveUnitReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
				TpVolume[] volumes, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_VOLUME
		{
			this.check(sessionID, requestNumber);
			this.check(volumes);
			int next = this.next();
			this.add(this.reservedUnits, volumes, 1, false);
			int timeLeft = this.timeLeft();
			answer(() -> this.app.reserveUnitRes(this.id, requestNumber, volumes, timeLeft, next));
		}

		@Override
		public synchronized void debitAmountReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingPrice amount,
				boolean closeReservation, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_AMOUNT, P_INVALID_CURRENCY
		{
			this.check(sessionID, requestNumber);
			BigDecimal value = this.check(amount, this.currency);
			int next = this.next(amount);
			if (value.compareTo(this.reserved) > 0)
			{
				answer(() -> this.app.debitAmountErr(this.id, requestNumber, TpChargingError.P_CHS_ERR_NO_DEBIT, next));
				return;
			}
			this.reserved = closeReservation ? BigDecimal.ZERO : this.reserved.subtract(value);
			TpChargingPrice left = this.price(this.reserved);
			answer(() -> this.app.debitAmountRes(this.id, requestNumber, amount, left, next));
		}

		@Override
		public synchronized void debitUnitReq(int sessionID, TpApplicationDescription applicationDescription, TpVolume[] volumes,
				boolean closeReservation, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_VOLUME
		{
			this.check(sessionID, requestNumber);
			this.check(volumes);
			int next = this.next();
			if (!this.add(this.reservedUnits, volumes, -1, true))
			{
				answer(() -> this.app.debitUnitErr(this.id, requestNumber, TpChargingError.P_CHS_ERR_NO_DEBIT, next));
				return;
			}
			if (closeReservation)
			{
				this.reservedUnits.clear();
			}
			TpVolume[] left = this.volumes(this.reservedUnits);
			answer(() -> this.app.debitUnitRes(this.id, requestNumber, volumes, left, next));
		}

		@Override
		public synchronized void creditAmountReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingPrice amount,
				boolean closeReservation, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_AMOUNT, P_INVALID_CURRENCY
		{
			this.check(sessionID, requestNumber);
			BigDecimal value = this.check(amount, this.currency);
			int next = this.next(amount);
			this.reserved = closeReservation ? BigDecimal.ZERO : this.reserved.add(value);
			TpChargingPrice left = this.price(this.reserved);
			answer(() -> this.app.creditAmountRes(this.id, requestNumber, amount, left, next));
		}

		@Override
		public synchronized void creditUnitReq(int sessionID, TpApplicationDescription applicationDescription, TpVolume[] volumes,
				boolean closeReservation, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_VOLUME
		{
			this.check(sessionID, requestNumber);
			this.check(volumes);
			int next = this.next();
			this.add(this.reservedUnits, volumes, 1, false);
			if (closeReservation)
			{
				this.reservedUnits.clear();
			}
			TpVolume[] left = this.volumes(this.reservedUnits);
			answer(() -> this.app.creditUnitRes(this.id, requestNumber, volumes, left, next));
		}

		@Override
		public synchronized void directDebitAmountReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
				TpChargingPrice amount, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_AMOUNT, P_INVALID_CURRENCY
		{
			this.check(sessionID, requestNumber);
			BigDecimal value = this.check(amount, this.currency);
			int next = this.next(amount);
			this.directTotal = this.directTotal.add(value);
			answer(() -> this.app.directDebitAmountRes(this.id, requestNumber, amount, next));
		}

		@Override
		public synchronized void directCreditAmountReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
				TpChargingPrice amount, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_AMOUNT, P_INVALID_CURRENCY
		{
			this.check(sessionID, requestNumber);
			BigDecimal value = this.check(amount, this.currency);
			int next = this.next(amount);
			this.directTotal = this.directTotal.subtract(value);
			answer(() -> this.app.directCreditAmountRes(this.id, requestNumber, amount, next));
		}

		@Override
		public synchronized void directDebitUnitReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
				TpVolume[] volumes, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_VOLUME
		{
			this.check(sessionID, requestNumber);
			this.check(volumes);
			int next = this.next();
			this.add(this.directUnits, volumes, 1, false);
			answer(() -> this.app.directDebitUnitRes(this.id, requestNumber, volumes, next));
		}

		@Override
		public synchronized void directCreditUnitReq(int sessionID, TpApplicationDescription applicationDescription, TpChargingParameter[] chargingParameters,
				TpVolume[] volumes, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER, P_INVALID_VOLUME
		{
			this.check(sessionID, requestNumber);
			this.check(volumes);
			int next = this.next();
			this.add(this.directUnits, volumes, -1, false);
			answer(() -> this.app.directCreditUnitRes(this.id, requestNumber, volumes, next));
		}

		@Override
		public synchronized void extendLifeTimeReq(int sessionID) throws P_INVALID_SESSION_ID
		{
			this.check(sessionID);
			this.endsAt = System.currentTimeMillis() + lifetime;
			int timeLeft = this.timeLeft();
			answer(() -> this.app.extendLifeTimeRes(this.id, timeLeft));
		}

		@Override
		public synchronized void rateReq(int sessionID, TpChargingParameter[] chargingParameters) throws P_INVALID_SESSION_ID
		{
			this.check(sessionID);
			if (chargingParameters.length == 0)
			{
				answer(() -> this.app.rateErr(this.id, TpChargingError.P_CHS_ERR_PARAMETER));
				return;
			}
			int timeLeft = this.timeLeft();
			answer(() -> this.app.rateRes(this.id, new TpPriceVolume[] {tariff}, timeLeft));
		}

		@Override
		public synchronized TpChargingPrice getAmountLeft(int sessionID) throws P_INVALID_SESSION_ID
		{
			this.check(sessionID);
			return this.price(this.reserved);
		}

		@Override
		public synchronized TpVolume[] getUnitLeft(int sessionID) throws P_INVALID_SESSION_ID
		{
			this.check(sessionID);
			return this.volumes(this.reservedUnits);
		}

		@Override
		public synchronized int getLifeTimeLeft(int sessionID) throws P_INVALID_SESSION_ID
		{
			this.check(sessionID);
			return this.timeLeft();
		}

		@Override
		public synchronized void release(int sessionID, int requestNumber) throws P_INVALID_SESSION_ID, P_INVALID_REQUEST_NUMBER
		{
			this.check(sessionID, requestNumber);
			sessions.remove(sessionID);
		}
	}
}
