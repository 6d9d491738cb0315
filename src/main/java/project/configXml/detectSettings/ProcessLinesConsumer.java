/*
 * Runs one external command through commons-exec and hands its output to `consume(String)` one
 * line at a time. A single PumpStreamHandler stream gets both stdout and stderr. Bytes are decoded
 * by WriterOutputStream into WriterDelegate, which forwards characters to `write`, and `write`
 * splits them at '\n'. Each line is logged, trimmed and with the password masked, before the raw
 * line goes to the subclass. A password given to the constructor is also written, trimmed, to the
 * command's standard input, where `sudo -S` reads it. An instance can run only one command.
 */
package project.configXml.detectSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.WriterOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProcessLinesConsumer
{
	static final Logger log = LoggerFactory.getLogger(ProcessLinesConsumer.class);
	private final String suppressPassword;
	/**
	 * Holds characters since the last '\n'; `close` passes on whatever is still here.
	 */
	StringBuilder line = new StringBuilder();
	DefaultExecutor executor;

	public ProcessLinesConsumer()
	{
		this(null);
	}

	public ProcessLinesConsumer(String suppressPassword)
	{
		this.suppressPassword = suppressPassword;
	}

	/**
	 * Write characters to the stream. Line breaks indicate boundaries of strings sent to the consumer.
	 * On line break - the string is passed to the consumer. The consume method is invoked for every line that ends with a new line symbol.
	 * Only strings with new line symbols will be sent to the consumer. The last string that doesn't end with a new line symbol will be sent to the consumer on close.
	 */
	public void write(final char[] cbuf, final int off, final int len) throws IOException
	{
		for (int i = 0; i < len; i++)
		{
			// Only '\n' ends a line, so CRLF output reaches `consume(String)` with a trailing
			// '\r'. Only the logged copy is trimmed.
			final char c = cbuf[i + off];
			if (c != '\n')
				line.append(c);
			else
			{
				consume(line);
				line = new StringBuilder();
			}
		}
	}

	void consume(StringBuilder line)
	{
		String s = line.toString();
		String trimmed = s.trim();

		if(suppressPassword != null)
			trimmed = trimmed.replace(suppressPassword, "*******");

		if (!trimmed.isEmpty())
			log.info("[out]:" + trimmed);

		// Subclasses get the untrimmed, unmasked text. Empty lines are passed on as well, though
		// they are not logged.
		consume(s);
	}

	public abstract void consume(String line);

	public void flush() throws IOException
	{
		// nothing to do
	}

	public void close() throws IOException
	{
		if (line.length() > 0)
		{
			consume(line);
			line = new StringBuilder();
		}
	}

	public void exec(String commandLine) throws IOException
	{
		logCommandLine(commandLine);
		// commons-exec splits the string into arguments and honours quotes.
		exec(CommandLine.parse(commandLine));
	}

	private void logCommandLine(String commandLine)
	{
		if(suppressPassword != null)
		{
			commandLine = commandLine.replace(suppressPassword, "*******");
			// also mask the trimmed, shell-escaped form, should a command line hold it
			String escaped = suppressPassword.trim().replace("'", "'\\''");
			if (!escaped.isEmpty())
				commandLine = commandLine.replace(escaped, "*******");
		}
		log.info("[cmd]:" + commandLine);
	}

	public void exec(String... commandLine) throws IOException
	{
		logCommandLine(StringUtils.join(commandLine, ' '));
		CommandLine cl = new CommandLine(commandLine[0]);
		// Quoting is turned off, so each array element reaches the process as one argument, spaces
		// included.
		for (int i = 1; i < commandLine.length; i++)
			cl.addArgument(commandLine[i], false);
		exec(cl);
	}

	public void exec(CommandLine commandLine) throws IOException
	{
		// `executor` is set on the first run, so any second `exec` throws.
		if (executor != null)
			throw new IllegalStateException("Instances of " + ProcessLinesConsumer.class.getSimpleName() + " are not reusable");

		executor = new DefaultExecutor();
		try (Writer writer = new WriterDelegate(); WriterOutputStream out = new WriterOutputStream(writer))
		{
			executor.setStreamHandler(new PumpStreamHandler(out, out, suppressPassword == null ? null
					: new ByteArrayInputStream((suppressPassword.trim() + "\n").getBytes())));
			// A null set of exit values makes commons-exec accept any exit code instead of
			// throwing, and the code is only logged.
			executor.setExitValues(null);
			int exitCode = executor.execute(commandLine);

			log.info("[exit code]:" + exitCode);

			// empty line to flush writer
			writer.write("\n");
		}
	}

	private class WriterDelegate extends Writer
	{
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException
		{
			ProcessLinesConsumer.this.write(cbuf, off, len);
		}

		@Override
		public void flush() throws IOException
		{
			ProcessLinesConsumer.this.flush();
		}

		@Override
		public void close() throws IOException
		{
			ProcessLinesConsumer.this.close();
		}
	}
}
