/*
 * Runs a sequence of text commands, either as a local process fed through standard input or over a
 * telnet session, and returns everything the process or server printed. Run splits each command
 * string into words, keeping double-quoted spans together, and dispatches on whether the first
 * word is telnet. runPrompt starts the first command as a process, drains its merged output on a
 * StreamParser thread, and writes the remaining commands as input lines. It then waits up to the
 * timeout and kills the process forcibly if it overruns. runTelnet sends each further command only
 * after the configured prompt text has been seen in the server output.
 */
package project.configXml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.ProcessTools;

/**
 * Execute a list of commands at the prompt or via telnet.
 * A blocking command is not expected.
 * The prompt command is advised to exit gracefully, especially if invoked via telnet.
 * The parsing of data is not done anyhow in this class.
 * All processed lines are stored and returned.
 */
public class PromptExec {

    private static final Logger logger = LoggerFactory.getLogger(PromptExec.class);

    /**
     * Prompt characters after which the next telnet command is sent
     */
    private final char[] prompt;

    /**
     * @param syncPrompt to recognize the execution is finished
     */
    public PromptExec(String syncPrompt) {
        // The prompt is compared against upper-cased received characters, so it has to be given in
        // upper case to match.
        this.prompt = (syncPrompt == null) ? new char[]{} : syncPrompt.toCharArray();
    }

    /**
     * @param splitedCmds prompt commands to be executed
     * @param charset charset
     * @param timeoutSeconds when it will return anyway what has been processed so far. May be running wild ahead.
     * @return raw output of the commands as String
     * @throws CommandExecutionException in case the execution fails to be executed to finish the job correctly
     */
    public String Run(String[] splitedCmds, Charset charset, int timeoutSeconds) throws CommandExecutionException {
        logger.debug("Prompt execution " + Arrays.toString(splitedCmds));
        ArrayList<List<String>> cmds = new ArrayList<>();

        for (String s : splitedCmds) {
            // Splits on a space only when an even number of double quotes follows it, that is,
            // when the space lies outside quotes. For example, "C:\My Tools\x.exe" -v becomes two
            // tokens: the quoted path and -v.
            String[] t = s.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            cmds.add(Arrays.asList(t));
        }

        //Command for telnet in first item of commands list
        List<String> firstCommand = cmds.get(0);
        // cmds.get(0) above needs at least one command string. The telnet check ignores case, so
        // TELNET host 23 also qualifies.
        if (!firstCommand.isEmpty() && "telnet".equalsIgnoreCase(firstCommand.get(0))) {
            logger.debug("Telnet command found");

            return runTelnet(charset, timeoutSeconds, cmds);
        } else {
            return runPrompt(charset, timeoutSeconds, cmds);
        }
    }

    private String runPrompt(Charset charset, int timeoutSeconds, ArrayList<List<String>> cmds) {
        StringBuilder output = new StringBuilder();

        Process process = null;
        StreamParser sp = null;
        try {
            List<String> firstCommand = cmds.get(0);

            //Strip surrounding quotes from the program name
            trimFirstCommandQuotes(firstCommand);

            // Only the first command becomes the process; later commands are written to its
            // standard input.
            ProcessBuilder cmd = new ProcessBuilder(firstCommand);
            logger.debug("Running command : " + firstCommand);

            // Merging stderr into stdout lets the single StreamParser drain both streams, so
            // neither pipe can fill up and block the process.
            cmd.redirectErrorStream(true);
            process = cmd.start();

            // The parser thread starts before any input is written, so output is consumed while
            // the commands are being sent.
            sp = new StreamParser(new BufferedReader(new InputStreamReader(process.getInputStream(), charset)));
            sp.start();

            OutputStream out = process.getOutputStream();
            for (int i = 1; i < cmds.size(); i++) {
                logger.debug("Running prompt command : " + cmds.get(i));
                // Each follow-up command is rejoined with single spaces and sent as one line,
                // encoded in the charset argument.
                String c = StringUtils.join(cmds.get(i), " ") + '\n';
                out.write(c.getBytes(charset));
                out.flush();
            }
            // Closing standard input lets a program that reads until end of stream finish.
            out.close();

            // The timeout is measured from here, after all input has been written.
            boolean exited = process.waitFor(
                    timeoutSeconds,
                    TimeUnit.SECONDS);

            if (!exited) {
                logger.warn("Prompt command timed out after {}s : {}. Forcing termination.", timeoutSeconds, firstCommand);
                ProcessTools.terminateForcibly(process, "prompt:" + firstCommand.get(0));
            }

            // The parser gets up to another full timeout to finish reading. A parser still running
            // after that is interrupted and given half a second more.
            sp.join(TimeUnit.SECONDS.toMillis(timeoutSeconds));
            if (sp.isAlive()) {
                logger.warn("Stream parser thread still alive after process termination; interrupting");
                sp.interrupt();
                sp.join(500);
            }

            // The timeout is reported only after the parser has been joined, so the exception
            // carries all output gathered so far.
            if (!exited) {
                throw new CommandExecutionException("Command timed out after " + timeoutSeconds +
                        "s : " + firstCommand, sp.getOutput());
            }

            return sp.getOutput();

        } catch (CommandExecutionException ex) {
            // Rethrown unchanged so the generic handler below does not wrap the timeout exception.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, e.g. an executable that cannot be started, becomes a
            // CommandExecutionException whose output is a newline followed by the exception
            // message.
            output.append('\n').append(ex.getMessage());
            throw new CommandExecutionException(ex, output.toString());
        } finally {
            // Runs on every exit path, so a process left running by an exception is also killed.
            if (process != null && process.isAlive()) {
                ProcessTools.terminateForcibly(process, "prompt:cleanup");
            }
        }
    }

    /**
     * @param charset charset
     * @param timeoutSeconds timeout
     * @param cmds commands
     */
    private String runTelnet(Charset charset, int timeoutSeconds, ArrayList<List<String>> cmds)
            throws CommandExecutionException {
        TelnetClient telnet = new TelnetClient();
        // The connect timeout is set in milliseconds, e.g. 30 seconds becomes 30000.
        telnet.setConnectTimeout(timeoutSeconds * 1000);

        List<String> telnetCommand = cmds.get(0);
        // The command must have the form telnet host port. A missing token throws
        // IndexOutOfBoundsException and a non-numeric port throws NumberFormatException, both
        // before the try block.
        String hostname = telnetCommand.get(1);
        int port = Integer.parseInt(telnetCommand.get(2));
        logger.debug(String.format("Telnet to %s %s", hostname, port));

        try {
            telnet.connect(hostname, port);
            logger.debug("Telnet connection established");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(telnet.getInputStream(), charset));
            Writer out = new OutputStreamWriter(
                    telnet.getOutputStream(), charset);

            int c;
            int promptPosition = 0;

            StringBuilder output = new StringBuilder();

            //the first item is the telnet command itself
            Iterator<List<String>> iterator = cmds.iterator();
            // Skips the telnet command itself, so the iterator yields only the commands to send.
            iterator.next();

            try {
                while ((c = reader.read()) > -1) {
                    output.append((char) c);
                    // promptPosition counts how many prompt characters have matched in a row; any
                    // mismatch resets it to zero.
                    if (prompt[promptPosition] == Character.toUpperCase(c)) {
                        promptPosition++;
                        // Once the whole prompt has been seen, the next command is sent with CRLF.
                        // After the last command the loop keeps reading until the server closes
                        // the stream.
                        if (promptPosition >= prompt.length) {
                            if (iterator.hasNext()) {
                                List<String> cmd = iterator.next();
                                String command = StringUtils.join(cmd, " ");
                                out.write(command);
                                out.write("\r\n");
                                out.flush();
                            }

                            promptPosition = 0;
                        }
                    } else {
                        promptPosition = 0;
                    }
                }
            } catch (IOException e) {
                // A read error keeps what was already received. The error message is recorded only
                // when nothing had been received yet.
                if (StringUtils.isBlank(output)) {
                    output.append(e.getMessage());
                    LoggerFactory.getLogger(PromptExec.class).error(e.getMessage(), e);
                }
            }

            // timeoutSeconds limits only connecting; reading continues until end of stream or an
            // IOException.
            return output.toString();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Connection failures surface as a CommandExecutionException that carries the error
            // message as its output.
            throw new CommandExecutionException(e, e.getMessage());
        } finally {
            try {
                logger.debug("Disconnecting telnet");
                // Runs on every path. A failure here is only logged, so it cannot replace the
                // result or the original exception.
                telnet.disconnect();
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    private void trimFirstCommandQuotes(List<String> firstCommand) {
        String executable = firstCommand.get(0);
        int length = executable.length();
        // Both ends must be quotes and the length must be at least 2. For example, "C:\My
        // Tools\x.exe" loses its quotes, while a lone quote character is left unchanged.
        if (length >= 2 && executable.charAt(0) == '"' && executable.charAt(length - 1) == '"') {
            // Modifies the list in place; the list from Arrays.asList allows set, though not add
            // or remove.
            firstCommand.set(0, executable.substring(1, length - 1));
        }
    }

    /**
     * Simply reads all output.
     */
    private static class StreamParser extends Thread {

        private final BufferedReader reader;
        // A StringBuffer, as runPrompt may read it while a parser that outlived its join appends.
        private final StringBuffer output = new StringBuffer();

        /**
         * @param reader provides access to stream
         */
        StreamParser(BufferedReader reader) {
            this.reader = reader;
        }

        @Override
        public void run() {
            try {
                logger.debug("Waiting for command/prompt output");
                // Reads until end of stream, replacing each line break with the platform line
                // separator.
                for (String s; (s = reader.readLine()) != null; ) {
                    logger.trace("telnet output: " + s);
                    output.append(s).append(System.lineSeparator());
                }
            } catch (Exception e) {
                // An error after some output has been read is swallowed, so the partial output is
                // kept as the result.
                if (StringUtils.isBlank(output)) {
                    output.append(e.getMessage());
                    LoggerFactory.getLogger(PromptExec.class).error(e.getMessage(), e);
                }
            }
        }

        public String getOutput() {
            // runPrompt reads this after joining the thread, so it sees the text appended up to
            // that point.
            return output.toString();
        }

    }

}
