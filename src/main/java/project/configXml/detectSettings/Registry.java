/*
 * Reads the Windows registry by running `reg query` and parsing its text output. Each call starts
 * two StreamReader threads to drain stdout and stderr at the same time, waits for the process,
 * then joins both readers before reading what they collected. The `x64` flag picks the 64-bit or
 * 32-bit view with `/reg:64` or `/reg:32`. Errors are logged, never thrown: reading subkeys gives
 * null on an exception, and reading a value gives "".
 */
package project.configXml.detectSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Registry
{

	public static final String REG_SZ = "REG_SZ";
	public static final String REG_DWORD = "REG_DWORD";
	private static Logger logger = LoggerFactory.getLogger(Registry.class);

	/**
	 * Returns an empty list when `reg` exits with a non-zero code, and null when an exception is
	 * thrown, so callers can tell the two apart.
	 */
	public static List<String> readRegistrySubKeys(String fullKey, boolean x64)
	{
		List<String> subKeys = new ArrayList<>();
		try
		{
			String command = "reg query \"" + fullKey + "\" ";
			if (x64)
				command += " /reg:64";
			else
				command += " /reg:32";
			logger.debug("going to exec command: " + command);
			Process process = Runtime.getRuntime().exec(command);
			InputStream is = process.getInputStream();
			InputStream es = process.getErrorStream();
			StreamReader inputReader = new StreamReader(is);
			StreamReader errorReader = new StreamReader(es);

			inputReader.start();
			errorReader.start();

			int exitCode = process.waitFor();
			logger.debug("process finished , now wait for reading threads to join");
			inputReader.join();
			errorReader.join();

			logger.debug("exit value = " + exitCode);
			if (exitCode == 0)
			{
				try
				{
					String subKey = null;
					for (String line : inputReader.getResult())
					{
						logger.debug(line);
						// Lines are matched literally, so `fullKey` must be spelled as `reg`
						// prints it. The line equal to the key itself is skipped by the length
						// test. With key "K\A", line "K\A\B" gives "B", because the substring also
						// drops the backslash.
						if (line.startsWith(fullKey) && line.length() > fullKey.length())
						{
							subKey = line.substring(fullKey.length() + 1);
							subKeys.add(subKey);
							logger.debug("added subkey : " + subKey);
						}
					}

				}
				catch (Exception e)
				{
					logger.error("Error reading registry keys", e);
				}
			}
			else
			{
				try
				{
					StringBuilder errorMsg = new StringBuilder();
					for (String line : errorReader.getResult())
						errorMsg.append(line);
					logger.error("failed to get registry information: " + errorMsg.toString());
				}
				catch (Exception ex)
				{
					logger.error("error when reading the process error stream", ex);
				}
			}
			// Both pipes are closed once their contents have been read.
			process.getInputStream().close();
			process.getErrorStream().close();

		}
		catch (Exception e)
		{
			logger.error("error get RegistrySubKeys from key " + fullKey, e);
			subKeys = null;
		}
		return subKeys;
	}

	public static String readRegistryKeyValue(String fullKey, String value, boolean x64)
	{
		return readRegistryKeyValue(fullKey, value, REG_SZ, x64);
	}

	public static String readRegistryKeyValue(String fullKey, String value, String type, boolean x64)
	{
		String registryValueDetected = "";
		try
		{
			String command = "reg query \"" + fullKey + "\" /v " + value;
			if (x64)
				command = command + " /reg:64";
			else
				command = command + " /reg:32";
			Process process = Runtime.getRuntime().exec(command);
			InputStream is = process.getInputStream();
			InputStream es = process.getErrorStream();
			StreamReader inputReader = new StreamReader(is);
			StreamReader errorReader = new StreamReader(es);

			inputReader.start();
			errorReader.start();
			int exitCode = process.waitFor();
			// wait until the output has been fully read
			inputReader.join();
			errorReader.join();
			logger.debug("exitCode = " + exitCode);
			logger.debug("errorReader = " + errorReader.getResult());
			String result = inputReader.getResultAsString();
			es.close();
			is.close();
			logger.debug("the result of the req query value command is " + result + ". process exitCode = " + exitCode);
			// The value is everything after the first occurrence of the type marker, trimmed. For
			// example, "    Path    REG_SZ    C:\x" gives "C:\x". If the marker is missing, the
			// method returns "".
			int p = result.indexOf(type);
			if (p == -1)
			{
				logger.error("Could not find " + type + " in the result of the req query value command");
			}
			else
			{
				registryValueDetected = result.substring(p + type.length()).trim();
			}
		}
		catch (Exception e)
		{
			logger.error("Error read value: " + value + " from RegistryKey: " + fullKey, e);
		}
		return registryValueDetected;
	}

	/**
	 * Drains one process stream into a list on its own thread. `getResult` and `getResultAsString`
	 * are meant to be read after `join`, which guarantees the caller sees every line added.
	 */
	static class StreamReader extends Thread
	{
		private InputStream is;
		private ArrayList<String> output = new ArrayList<>();

		public StreamReader(InputStream is)
		{
			this.is = is;
		}

		@Override
		public void run()
		{
			try
			{
				// Decodes with the platform default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null)
					output.add(line);
			}
			catch (Exception e)
			{
				// A read error ends the loop early, so the result holds only the lines read before
				// it.
				logger.error("Error in StreamReader.run while writing to stream writer ", e);
			}
		}

		public ArrayList<String> getResult()
		{
			return output;
		}

		public String getResultAsString()
		{
			StringBuilder outString = new StringBuilder();
			String lineSeparator = System.getProperty("line.separator");
			for (String s : output)
				outString.append(s).append(lineSeparator);
			return outString.toString();
		}

	}

}
