package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.parlay.Parlay;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the test-tool host that loads the plug-in: runs a steps file through Parlay.
 * <p>
 * Usage: Example [-debug] steps-file. Blocks are separated by blank lines and hold key=value
 * lines; a line starting with # is a comment; a value starting with &lt; becomes a DOM Document.
 * The first block goes to init, each further block to exec with a new Result (one model number
 * for the whole run, data in/out logged). A block's sleep=seconds waits before the step runs; a
 * block that holds nothing else only waits.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Parlay parlay = new Parlay();
		parlay.setLogDebug("-debug".equals(args[0]));
		List<Map<String, Object>> blocks = readSteps(args[args.length - 1]);
		parlay.init(true, blocks.get(0));

		for (Map<String, Object> data : blocks.subList(1, blocks.size()))
		{
			Object sleep = data.remove("sleep");
			if (null != sleep)
			{
				Thread.sleep(Long.parseLong(sleep.toString()) * 1000);
			}
			if (data.isEmpty())
			{
				continue;
			}
			Object action = data.get("action");
			Result result = parlay.exec(data, new Result(1L, true));
			System.out.println("==== " + action + ": " + result.getStatus() + (null == result.getMessage() ? "" : " - " + result.getMessage()));
			System.out.println("---- outgoing:\n" + result.getOutgoingTrafficData());
			System.out.println("---- incoming:\n" + result.getIncommingTrafficData());
		}
		parlay.terminate();
	}

	public static List<Map<String, Object>> readSteps(String file) throws Exception
	{
		List<Map<String, Object>> blocks = new ArrayList<Map<String, Object>>();
		Map<String, Object> block = new HashMap<String, Object>();
		for (String line : Files.readAllLines(Paths.get(file)))
		{
			line = line.trim();
			if (line.isEmpty() && !block.isEmpty())
			{
				blocks.add(block);
				block = new HashMap<String, Object>();
			} else if (!line.isEmpty() && !line.startsWith("#"))
			{
				String value = line.substring(line.indexOf('=') + 1);
				block.put(line.substring(0, line.indexOf('=')), value.startsWith("<") ? document(value) : value);
			}
		}
		if (!block.isEmpty())
		{
			blocks.add(block);
		}
		return blocks;
	}

	public static Document document(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
