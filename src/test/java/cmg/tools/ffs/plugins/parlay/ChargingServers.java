/*
 * Starts, at most once per JVM, a naming service and two charging server processes on a free local
 * port, and gives each test the host, port and optional service name that Parlay.init takes. The
 * first call to initArguments starts everything, using a port of zero to mean not yet started,
 * which is why the method is synchronized. Every later call only builds a new map. A shutdown hook
 * kills all child processes when the JVM exits.
 */
package cmg.tools.ffs.plugins.parlay;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts JacORB's naming service and the charging server stand-in on 127.0.0.1 once per test run:
 * one server under the default name, one named "Short" whose sessions live one second.
 */
public class ChargingServers
{
	private static final List<Process> processes = new ArrayList<Process>();
	private static int port;

	public static synchronized Map<String, Object> initArguments(String serviceName) throws Exception
	{
		if (0 == port)
		{
			start();
		}
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("host", "127.0.0.1");
		arguments.put("port", Integer.toString(port));
		if (null != serviceName)
		{
			arguments.put("serviceName", serviceName);
		}
		return arguments;
	}

	private static void start() throws Exception
	{
		Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroyForcibly)));
		// Port 0 makes the OS choose a free port. The socket is closed again right away so the
		// naming service can bind the same port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		launch("-DOAPort=" + port, "org.jacorb.naming.NameServer");
		// Polls every 100 ms until the naming service accepts a connection. The failure at tries
		// 101, after about ten seconds, rethrows the last connect error.
		for (int tries = 0; ; tries++)
		{
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				break;
			} catch (Exception e)
			{
				if (tries > 100) throw e;
				Thread.sleep(100);
			}
		}
		String ns = "ns=corbaloc::127.0.0.1:" + port + "/NameService";
		// Each server is awaited until its log contains the word bound, so the second starts only
		// after the first is registered. The second is named Short and gets a lifetime of one
		// second.
		waitForBinding(launch("chargingserver.ChargingServer", ns));
		waitForBinding(launch("chargingserver.ChargingServer", ns, "name=Short", "lifetime=1"));
	}

	private static File launch(String... command) throws Exception
	{
		// Children run on the tests' own JVM and class path, and the OAIAddr property keeps them
		// on 127.0.0.1.
		List<String> line = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DOAIAddr=127.0.0.1", "-cp", System.getProperty("java.class.path")));
		line.addAll(Arrays.asList(command));
		File output = File.createTempFile("charging", ".log");
		output.deleteOnExit();
		// The naming service keeps its bindings in a file of the working directory.
		processes.add(new ProcessBuilder(line).directory(output.getParentFile()).redirectErrorStream(true).redirectOutput(output).start());
		return output;
	}

	private static void waitForBinding(File output) throws Exception
	{
		// Rereads the whole log every 100 ms. If bound never appears, the loop gives up after
		// about ten seconds and puts the log text in the exception.
		for (int tries = 0; !new String(Files.readAllBytes(output.toPath())).contains("bound"); tries++)
		{
			if (tries > 100) throw new Exception("The charging server did not start: " + new String(Files.readAllBytes(output.toPath())));
			Thread.sleep(100);
		}
	}
}
