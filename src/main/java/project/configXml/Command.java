/*
 * Runs a configured command line and returns its text output, treating the line as one or more
 * sub-commands split on a separator. Each sub-command becomes an HTTP GET when it starts with
 * http: or https:, and otherwise an external process started through Apache Commons Exec. When
 * there are several sub-commands and prompt execution is set, they all go to PromptExec together.
 * The call path is executeCommandLine, then executeCommandLineImpl (which applies the optional
 * result transformer), then execute (which dispatches), then runSingleCommand for each
 * sub-command. Before a sub-command runs, its date placeholders are replaced and it is recorded in
 * a shared queue. Every constructor calls readResolve so that the pool, the queue and the output
 * filter exist before any run.
 */
package project.configXml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import project.lmsettings.CommandSettings;

import tools.Escape;

/**
 * 運行指令
 *
 */
public class Command {

    private static final Logger logger = LoggerFactory.getLogger(Command.class);
    /**
     * Also the fallback used by getCommandTimeout whenever commandTimeout is zero or negative.
     */
    public static final int COMMAND_TIMEOUT = 60; // seconds
    /**
     * runSingleCommand compares the exit value with this constant and treats a match as a failure
     * to launch, not as an ordinary non-zero exit; describeLaunchFailure prints it in decimal and
     * then as hex text.
     */
    static final int APACHE_EXEC_INVALID_EXITVALUE = 0xdeadbeef;

    // usage :@date@format:epochms@
    private final static String _dateTimeVariableFormat = "@date@format:%s@";
    private static final String _dateTimeVariableRegex = String.format(_dateTimeVariableFormat,  "(.*?)");

    /**
     * Used whenever commandSeparator is blank. getSubCommands quotes the separator, so it is
     * matched literally and never as a regex.
     */
    private static final String DEFAULT_SEPARATOR = ";";

    /**
     * Applied to the final output in executeCommandLineImpl. If it is also a
     * CommandExceptionResultTransformer, it turns failures into a returned string. Being
     * transient, it is not kept by serialization.
     */
    private transient CommandResultTransformer resultTransformer;

    private String format = "Raw";
    private COMMAND_KEY key = COMMAND_KEY.status;
    private String commandLine = "";
    private COMMAND_EXECUTION_TYPE type = COMMAND_EXECUTION_TYPE.ON_DEMAND;
    /**
     * Seconds. handleDateParams steps date placeholders by twice this value, so the default of 55
     * gives a step of 110 seconds.
     */
    private int timeInterval = COMMAND_TIMEOUT - 5;
    private boolean enabled = true;

    // command line
    private boolean needPromptExec = false;
    /**
     * False by default, which makes multi-command runs use a parallel stream on forkJoinPool. True
     * keeps the sub-commands in order, one at a time.
     */
    private boolean sequential;
    private String commandSeparator = DEFAULT_SEPARATOR;
    /**
     * When true, a timeout's message is left out of the output carried by the
     * CommandExecutionException; other exceptions still append their message.
     */
    private boolean suppressTimeoutErrorOutput = false;
    /**
     * When true, a non-zero exit, including the launch-failure value, is returned as normal output
     * instead of being thrown.
     */
    private boolean suppressExitCodeValidation = false;
    /**
     * When true, the process's stderr becomes the main output; see the stream setup in
     * runSingleCommand.
     */
    private boolean readFromStderr = false;
    /**
     * Seconds. It bounds the process watchdog, the wait for the result, all three HTTP timeouts
     * and PromptExec; it is read only through getCommandTimeout.
     */
    private int commandTimeout = COMMAND_TIMEOUT;

    /**
     * Each instance gets its own pool from readResolve. Multi-command runs are submitted to it so
     * their parallel stream runs on its workers.
     */
    @XStreamOmitField
    @JsonIgnore
    private ForkJoinPool forkJoinPool;

    /**
     * Wraps the stream that receives process stdout. setFilterFactory rejects null, so
     * runSingleCommand can always call wrap.
     */
    @XStreamOmitField
    @JsonIgnore
    private CommandOutputFilterFactory filterFactory;

    /**
     * Concurrent because parallel sub-commands add to it from pool threads. It is cleared at the
     * start of each run and read by getLastExecuted.
     */
    @XStreamOmitField
    @JsonIgnore
    private Queue<String> lastExecutedCommands;

    // command line
    @XStreamOmitField
    @JsonIgnore
    String outputDelimiter;

    /**
     * Handed to the PromptExec constructor when prompted multi-commands run.
     */
    @XStreamOmitField
    @JsonIgnore
    String syncPrompt;

    /**
     * When non-null, it may replace each HTTP GET request before the request is sent;
     * overrideSettings and reloadAuth set it.
     */
    @XStreamOmitField
    protected HTTPCommandAuth httpAuth;

    /*
     * Constructor.
     */
    public Command() {
        // Leaves every field at its declared default and only creates the pool, queue and
        // pass-through filter.
        readResolve();
    }

    //Constructor
    public Command(CommandSettings commandSettings, Port port) {
        // The delegated constructor stores key, type and the port's command line and already runs
        // readResolve.
        this(commandSettings.getKey(), commandSettings.getType(), port.getCommandLine(commandSettings));
        overrideSettings(commandSettings, port.getLMType(), port.getPortAsNumber());
        // overrideSettings does not touch enabled, so it is copied here from the settings.
        this.enabled = commandSettings.isEnabled();

        // This second call changes nothing, because readResolve only fills fields that are still
        // null.
        readResolve();
    }

    public Command(COMMAND_KEY key, COMMAND_EXECUTION_TYPE type, String commandLine) {
        this.key = key;
        this.type = type;
        this.commandLine = commandLine;

        readResolve();
    }

    /**
     * Copies only the listed fields. format, timeInterval, enabled, the result transformer and the
     * filter factory keep their defaults. readResolve then gives the copy its own pool and queue,
     * so these are not shared with the original.
     */
    public Command(Command original) {
        this.key = original.key;
        this.type = original.type;
        this.commandLine = original.commandLine;
        this.needPromptExec = original.needPromptExec;

        this.suppressExitCodeValidation = original.suppressExitCodeValidation;
        this.suppressTimeoutErrorOutput = original.suppressTimeoutErrorOutput;
        this.commandTimeout = original.commandTimeout;
        this.sequential = original.sequential;
        this.commandSeparator = original.commandSeparator;
        this.outputDelimiter = original.outputDelimiter;
        this.readFromStderr = original.readFromStderr;
        this.syncPrompt = original.syncPrompt;
        this.httpAuth = original.httpAuth;

        readResolve();
    }

    // XStream bypasses the constructors, so omitted fields may still be null; set their defaults here.
    private Object readResolve() {
        if (this.lastExecutedCommands == null) this.lastExecutedCommands = new ConcurrentLinkedQueue<>();
        // Up to ten workers, so at most ten parallel sub-commands run at once for this instance.
        if (this.forkJoinPool == null) this.forkJoinPool = new ForkJoinPool(10);

        if (this.filterFactory == null) {
            // Default filter passes the output through unchanged
            filterFactory = new CommandOutputFilterFactory() {
                @Override
                public OutputStream wrap(OutputStream out) {
                    return out;
                }
            };
        }
        
        // Returning this lets XStream use the same object, now with its defaults filled in, as the
        // deserialized result.
        return this;
    }

    /**
     * Replaces each literal "{command_data}" in the stored command line and keeps the result. A
     * later call therefore finds no placeholder left, and a null argument leaves the line
     * unchanged.
     */
    public void handleCommandData(String commandData) {
        if (commandData != null) {
            String cmd = this.commandLine.replace("{command_data}", commandData);
            setCommandLine(cmd);
        }
    }

    public String getFormat() {
        return this.format;
    }

    public COMMAND_KEY getKey() {
        return this.key;
    }

    /**
     * A null, empty or whitespace-only separator falls back to ";".
     */
    private String getCommandSeparator() {
        return StringUtils.isBlank(this.commandSeparator) ? DEFAULT_SEPARATOR : this.commandSeparator;
    }

    public String getCommandLine() {
        return this.commandLine;
    }

    public COMMAND_EXECUTION_TYPE getType() {
        return this.type;
    }

    public int getTimeInterval() {
        return this.timeInterval;
    }

    /**
     * Uses no working directory and the platform default charset. It declares no checked
     * exception, and compiles that way, so CommandExecutionException is unchecked.
     */
    public final String executeCommandLine() {
        this.lastExecutedCommands.clear();
        return executeCommandLineImpl(null, Charset.defaultCharset());
    }

    public final String executeCommandLine(String workingDirectory, Charset charset) throws CommandExecutionException {
        this.lastExecutedCommands.clear();
        return executeCommandLineImpl(workingDirectory, charset);
    }

    /**
     * If the transformer throws, the untransformed output is wrapped in a
     * CommandExecutionException. That exception and any failure from execute reach the same catch.
     * There, a CommandExceptionResultTransformer can return a string in place of the exception;
     * any other transformer lets it propagate.
     */
    protected String executeCommandLineImpl(String workingDirectory, Charset charset) throws CommandExecutionException {
        this.lastExecutedCommands.clear();

        logger.debug("executeCommandLine : " + commandLine);

        try {
            String output = execute(workingDirectory, charset);
            if (logger.isTraceEnabled()) logger.trace("Command output is: " + output);

            // transform the output
            if (this.resultTransformer != null) {
                try {
                    output = this.resultTransformer.transform(output);
                    if (logger.isTraceEnabled()) logger.trace("Transformed output is: " + output);
                } catch (Exception e) {
                    logger.error("Command result transformation failed", e);
                    throw new CommandExecutionException(e, output);
                }
            }
            return output;
        } catch (CommandExecutionException e) {
            if (this.resultTransformer instanceof CommandExceptionResultTransformer)
                return ((CommandExceptionResultTransformer) this.resultTransformer).handle(e);
            throw e;
        }
    }

    /**
     * Dispatch rules: one sub-command runs directly, even when needPromptExec is set. Several
     * sub-commands go to PromptExec when needPromptExec is set. Otherwise they run through
     * forkJoinPool, sequentially or in parallel, and their outputs are joined.
     */
    private String execute(String workingDirectory, Charset charset) {
        String[] commandArray;

        this.lastExecutedCommands.clear();
        commandArray = getSubCommands();

        // A single command is run directly with the Apache Exec lib
        if (commandArray.length == 1) {
            logger.debug("Execute as single command");
            String cmd = commandArray[0];
            return runSingleCommand(workingDirectory, charset, cmd);
        }

        // Prompted commands should be handled by PromptExec
        if (this.needPromptExec) {
            logger.debug("Execute as prompt command");

            // resolve date parameters of each command
            for (int i = 0; i < commandArray.length; ++i) {
                commandArray[i] = handleDateParams(commandArray[i]);
                this.lastExecutedCommands.add(commandArray[i]);
            }

            // execute commands in PromptExec
            try {
                return new PromptExec(this.syncPrompt).Run(commandArray, charset, getCommandTimeout());
            } catch(Exception ex) {
                logger.error(String.format("Exception. error when execute command (by PromptExec). command: [%s]",
                        this.commandLine), ex);

                // A CommandExecutionException is rethrown as it is, so the output it carries is
                // kept; any other exception is wrapped with its message.
                if( ex instanceof CommandExecutionException ) {
                    throw ex;
                }

                throw new CommandExecutionException(ex, ex.getMessage());
            }
        }

        if (sequential) {
            logger.debug("Execute multiple commands in sequential order");
        } else {
            logger.debug("Execute multiple commands in parallel");
        }

        try {
            // Without a delimiter the outputs are simply concatenated: outputs "a" and "b" give
            // "ab", while delimiter "\n" gives "a\nb". Joining an ordered stream keeps command
            // order even when the stream is parallel.
            Collector<CharSequence, ?, String> joiner = this.outputDelimiter == null ? Collectors.joining() : Collectors.joining(this.outputDelimiter);
            Callable<String> callable = () -> {
                Stream<String> stream = Arrays.stream(commandArray);
                if (!sequential) {
                    stream = stream.parallel();
                }
                // runWithExceptionHandling lets checked exceptions out of the lambda, because
                // Stream.map cannot throw them.
                return stream.map(cmd -> runWithExceptionHandling(() -> runSingleCommand(workingDirectory, charset, cmd)))
                             .collect(joiner);
            };

            // Starting the parallel stream from a task in forkJoinPool makes its work run on that
            // pool instead of the common pool.
            ForkJoinTask<String> task = forkJoinPool.submit(callable);
            // Waits with no limit of its own; each sub-command is bounded by its own timeout in
            // runSingleCommand.
            String result = task.get();
            if (!task.isDone() && task.getException() != null) throw new ExecutionException(task.getException());
            
            return result;
        } catch (InterruptedException e) {
            throw new CommandExecutionException(e, e.getMessage());
        } catch (ExecutionException e) {
            // Walks down causes as long as they are CommandExecutionException and rethrows the
            // deepest, keeping its output. A RuntimeException wrapper from
            // runWithExceptionHandling stops the walk, so the ExecutionException itself is then
            // wrapped.
            Throwable ex = e;
            while (ex.getCause() instanceof CommandExecutionException)
                ex = ex.getCause();

            if (ex instanceof CommandExecutionException)
                throw (CommandExecutionException) ex;

            throw new CommandExecutionException(ex, ex.getMessage());
        }
    }

    /**
     * String.split drops trailing empty strings: with ";", "a;b;" gives two entries and "a;;b"
     * gives three, the blank middle one returning "" when run. An empty command line gives a
     * single "" entry.
     */
    public String[] getSubCommands() {
        return this.commandLine.split(Pattern.quote(getCommandSeparator()));
    }

    /**
     * The whole sub-command is used as the URL. A client is built and closed for each call. A
     * failure in httpAuth is wrapped with empty output.
     */
    private String runHttpGet(String command) throws IOException {
        HttpClientBuilder clientBuilder = createHttpClientBuilder();

        HttpUriRequest request = new HttpGet(command);

        try (CloseableHttpClient client = clientBuilder.build()) {
            if (httpAuth != null)
                try {
                    request = httpAuth.doAuth(request, client);
                } catch (Exception e) {
                    throw new CommandExecutionException(e, "");
                }

            try (CloseableHttpResponse response = client.execute(request)) {
                return handleResponse(response);
            }
        }
    }

    /**
     * With no entity it returns "" and warns unless the status is 204. Status 400 and above is
     * only logged, and the body is still returned as normal output. EntityUtils decodes with the
     * entity's own charset, not with the charset passed to the command.
     */
    protected String handleResponse(CloseableHttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();

        if (entity == null) {
            if (response.getStatusLine().getStatusCode() != 204)
                logger.warn("No HttpEntity for HTTP Status Code " + response.getStatusLine());

            return "";
        }

        if (response.getStatusLine().getStatusCode() >= 400)
            logger.warn("HTTP error response " + response.getStatusLine());

        return EntityUtils.toString(entity);
    }

    /**
     * Seconds become milliseconds: the default 60 gives 60000 ms each for connecting, leasing a
     * pooled connection and waiting on the socket. useSystemProperties makes the builder honour
     * JVM settings such as proxy properties.
     */
    public HttpClientBuilder createHttpClientBuilder() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(getCommandTimeout() * 1000)
                .setConnectionRequestTimeout(getCommandTimeout() * 1000) // timeout from a connection manager
                .setSocketTimeout(getCommandTimeout() * 1000) // data fetch timeout
                .build();

        return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(config);
    }

    /**
     * CommandExecutionException passes through unchanged so that execute can find it in the cause
     * chain. Other exceptions are wrapped in a RuntimeException, because the stream lambda cannot
     * throw them as they are.
     */
    private String runWithExceptionHandling(Callable<String> command) {
        try {
            return command.call();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            if (e instanceof CommandExecutionException)
                throw (CommandExecutionException) e;
            else throw new RuntimeException(e.getMessage(), e);
        }
    }

    protected String runSingleCommand(String workingDirectory, Charset charset, String currentCommand) {
        // A blank sub-command is neither run nor recorded in lastExecutedCommands.
        if (StringUtils.isBlank(currentCommand)) {
            logger.warn("Command is blank");
            return "";
        }

        logger.debug("Handle command date parameter");
        StringBuilder output = new StringBuilder();

        // handle command date parameter before execution
        currentCommand = handleDateParams(currentCommand);
        // Recorded after substitution, so getLastExecuted shows the text that actually ran.
        lastExecutedCommands.add(currentCommand);

        String lc = currentCommand.trim().toLowerCase();
        if (lc.startsWith("http:") || lc.startsWith("https:")) try {
            return runHttpGet(currentCommand);
        } catch (MalformedURLException | IllegalArgumentException e) {
            logger.warn(e.getMessage(), e);
        } catch (IOException e) {
            logger.error(String.format("HTTP request failed. command: [%s]",
                    currentCommand), e);
            throw new CommandExecutionException(e, null);
        }

        logger.debug("Setup Watchdog");
        // The long multiplication keeps the timeout in milliseconds; the watchdog kills the
        // process once that time is up.
        ExecuteWatchdog watchDog
                = new ForcibleExecuteWatchdog(getCommandTimeout() * 1000L, "command:" + currentCommand);

        logger.debug("Setup IO streams");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // readFromStderr swaps the roles of the stdout and stderr buffers
        OutputStream filteringOut = filterFactory.wrap(this.readFromStderr ? err : out);

        PumpStreamHandler streamHandler = new PumpStreamHandler(filteringOut, this.readFromStderr ? out : err);

        logger.debug("Setup shutdown hook");
        // Registered with the executor so that a process still alive is destroyed when the JVM
        // shuts down; run() in the finally block destroys it straight away.
        ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

        logger.debug("Setup command executor");
        DefaultExecutor executor = new DefaultExecutor();
        // Passing a result handler makes execute return at once, so the wait below, not the call
        // itself, bounds the run.
        DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
        executor.setStreamHandler(streamHandler);
        executor.setWatchdog(watchDog);

        if (logger.isDebugEnabled()) logger.debug("working directory of command is " + workingDirectory);

        if (workingDirectory != null && workingDirectory.equals("") == false) {
            executor.setWorkingDirectory(new File(workingDirectory));
        }

        executor.setProcessDestroyer(processDestroyer);
        int exitValue;
        ExecuteException executeException = null;
        try {
            logger.debug("Parse command line");
            // Splits on whitespace while respecting quotes, with no shell involved, so pipes or
            // redirections reach the program as literal arguments.
            CommandLine command = CommandLine.parse(currentCommand);

            // log output
            if (logger.isDebugEnabled()) logger.debug(String.format("Executing command [%s]", currentCommand));

            executor.execute(command, resultHandler);

            logger.debug("Wait for timeout");
            resultHandler.waitFor(getCommandTimeout() * 1000);// wait until the command finishes or times out

            // No result after the wait means the process is still running. The message names the
            // whole configured command line, not just this sub-command.
            if (!resultHandler.hasResult()) {
                logger.debug("Timed out");
                throw new TimeoutException("Command execution timed out: " + this.commandLine);
            }

            logger.debug("Handle results");
            exitValue = resultHandler.getExitValue();
            executeException = resultHandler.getException();

            output.append(out.toString(charset.name()));
            // Stderr is appended only on a non-zero exit: a run that exits with 0 but writes
            // warnings returns stdout alone.
            if (exitValue != 0) output.append(err.toString(charset.name()));

            // log output
            if (logger.isDebugEnabled()) logger.debug("Command [{}] output:\n{}",
                    currentCommand, output);
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            // Only a timeout combined with suppressTimeoutErrorOutput leaves the exception's
            // message out of the carried output.
            if (!(ex instanceof TimeoutException) || !this.suppressTimeoutErrorOutput)
                output.append(ex.getMessage());
            throw new CommandExecutionException(ex, output.toString());
        } finally {
            logger.debug("Run process destroyer");
            processDestroyer.run();
        }

        // isFailure uses the executor's accepted exit values; a DefaultExecutor accepts only 0
        // unless configured otherwise.
        if (executor.isFailure(exitValue) && !this.suppressExitCodeValidation) {
            if (isInvalidExitValue(exitValue)) {
                String launchFailureMessage = describeLaunchFailure(currentCommand, executeException);
                logger.error(launchFailureMessage, executeException);
                throw new CommandExecutionException(launchFailureMessage, output.toString());
            } else {
                String message = String.format("Command execution failed: [%s] exitValue [%s] output:\n",
                        currentCommand, exitValue) + output;
                logger.error(message);
                // The exception message holds only the code; the command and its full output go to
                // the log line above.
                throw new CommandExecutionException("Exit code: " + exitValue, output.toString());
            }
        }

        if (logger.isDebugEnabled())
            logger.debug(String.format("Command execution succeed: [%s] exitValue: [%s]",
                    currentCommand, exitValue));

        return output.toString();
    }

    private static boolean isInvalidExitValue(int exitValue) {
        return exitValue == APACHE_EXEC_INVALID_EXITVALUE;
    }

    /**
     * Builds text such as "Command could not be launched: [cmd] (exit code <value> /
     * 0xDEADBEEF).", followed by the root cause's message when that message is not blank.
     */
    private String describeLaunchFailure(String currentCommand, ExecuteException executeException) {
        Throwable rootCause = rootCause(executeException);
        String causeMessage = rootCause != null ? rootCause.getMessage() : null;

        StringBuilder sb = new StringBuilder()
                .append("Command could not be launched: [")
                .append(currentCommand)
                .append("] (exit code ")
                .append(APACHE_EXEC_INVALID_EXITVALUE)
                .append(" / 0xDEADBEEF).");
        if (StringUtils.isNotBlank(causeMessage))
            sb.append(' ').append(causeMessage);

        return sb.toString();
    }

    /**
     * Follows getCause to the deepest throwable and stops at one that names itself as its cause.
     * Null gives null, and a throwable with no cause returns itself.
     */
    private static Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause != null && cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        return cause;
    }

    public void setResultTransformer(CommandResultTransformer resultTransformer) {
        this.resultTransformer = resultTransformer;
    }

    public CommandResultTransformer getResultTransformer() {
        return this.resultTransformer;
    }

    public void setFilterFactory(CommandOutputFilterFactory filterFactory) {
        if (filterFactory == null) throw new NullPointerException();
        this.filterFactory = filterFactory;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * The change is logged only when a previous command line existed.
     */
    public void setCommandLine(String commandLine) {
        if (StringUtils.isNotBlank(this.commandLine))
            logger.debug(String.format("Command line update: %s -> %s", this.commandLine, commandLine));

        this.commandLine = commandLine;
    }

    public void setType(COMMAND_EXECUTION_TYPE type) {
        this.type = type;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Date formats are SimpleDateFormat patterns, or "epochsec" / "epochms"
    protected String handleDateParams(String cmdLine) {
        String result = cmdLine;
        Pattern re = Pattern.compile(_dateTimeVariableRegex);
        Matcher datematch = re.matcher(cmdLine);
        StringBuffer s = new StringBuffer();
        boolean dateParamExists = false;

        // calculate 2x time span between executions
        int capturePeriod = this.timeInterval * 2;
        LocalDateTime ldt = LocalDateTime.now().minusSeconds(capturePeriod);

        while (datematch.find()) {
            dateParamExists = true;
            String dateFormat = datematch.group(1);

            // convert ldt to Instant for the timezone of current system
            Instant instant = ldt.atZone(ZoneId.systemDefault()).toInstant();

            String commandDateStr;
            if (dateFormat.equalsIgnoreCase("epochsec")) {
                commandDateStr = String.valueOf(instant.toEpochMilli() / 1000);
            } else if (dateFormat.equalsIgnoreCase("epochms")) {
                commandDateStr = String.valueOf(instant.toEpochMilli());
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                Date date = Date.from(instant);
                commandDateStr = formatter.format(date);
            }

            ldt = ldt.plusSeconds(capturePeriod);
            datematch.appendReplacement(s, commandDateStr);
        }

        // When nothing matched, the input is returned unchanged and the buffer is ignored.
        if (dateParamExists) {
            datematch.appendTail(s);
            result = s.toString();
        }

        return result;
    }

    /**
     * Returns true after a full sleep and false when Thread.sleep throws, for example on
     * interrupt.
     */
    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (Exception ex) {
            logger.debug("sleep error", ex);
            return false;
        }
    }

    /**
     * Zero or negative values mean the 60-second default.
     */
    public int getCommandTimeout() {
        return this.commandTimeout > 0 ? this.commandTimeout : COMMAND_TIMEOUT;
    }

    public void setCommandTimeout(int commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public boolean isNeedPromptExec() {
        return this.needPromptExec;
    }

    /**
     * Rejects a null, empty or whitespace-only command line, naming the key in the message.
     */
    public void validate() throws InvalidCommandException {
        if (StringUtils.isBlank(this.commandLine)) {
            String message = "Command is not initialized for " + this.key;
            logger.error(message);
            throw new InvalidCommandException(message);
        }
    }

    @Override
    public String toString() {
        return key + ":" + commandLine;
    }

    /**
     * Null settings change nothing. The four flags and httpAuth are always overwritten, while the
     * separator, delimiter, sync prompt and interval change only when the settings define them.
     */
    void overrideSettings(CommandSettings settings, String lmType, int port) {
        if (settings != null) {
            this.needPromptExec = settings.isNeedPromptExec();
            if (settings.hasCommandSeparator()) commandSeparator = settings.getCommandSeparator();
            if (settings.hasOutputDelimiter()) this.outputDelimiter = settings.getOutputDelimiter();
            if (settings.hasSyncPrompt()) this.syncPrompt = settings.getSyncPrompt();
            if (settings.hasTimeInterval()) this.timeInterval = settings.getTimeInterval();

            this.suppressTimeoutErrorOutput = settings.isSuppressTimeoutErrorOutput();
            this.suppressExitCodeValidation = settings.isSuppressExitCodeValidation();
            this.readFromStderr = settings.isReadFromStderr();
            this.sequential = settings.isSequential();

            this.httpAuth = settings.getAuth(lmType, port);
        }
    }

    /**
     * Unlike overrideSettings, this needs non-null settings, since it calls getAuth on them
     * directly.
     */
    public void reloadAuth(CommandSettings settings, String lmType, int port) {
        this.httpAuth = settings.getAuth(lmType, port);
    }

    /**
     * After a parallel run the entries follow the order in which sub-commands started, which can
     * differ from their order in the command line.
     */
    public String getLastExecuted() {
        return String.join(getCommandSeparator(), this.lastExecutedCommands);
    }

    public boolean hasResultTransformer() {
        return this.resultTransformer != null;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    public boolean isSequential() {
        return this.sequential;
    }

        /**
         * Errors come back as returned text, never thrown. For a start command without a service,
         * the port's status command runs first: if it succeeds, its XML-escaped output is returned
         * and start is skipped. If it throws, start runs without reloading auth or applying
         * commandLine. If there is no status command, the normal path below is used.
         */
        public static String testExecution(Command command, final Port parentPort, String commandLine) {
            try {
                Charset charset = parentPort.getCharset();
    
                // When starting without a service, check the status first
                if (command.getKey().equals(COMMAND_KEY.start) && !parentPort.getUseService()) {
                    String cmdOutput = null;
    
                    try {
                        cmdOutput = "Checking Status command before running Start command:\n";
                        Command statusCommand = parentPort.getCommandByKey(COMMAND_KEY.status);
                         
                        if (statusCommand != null) {
                            cmdOutput = cmdOutput.concat(statusCommand.executeCommandLineImpl(null, charset));
                            cmdOutput = Escape.escapeXmlChars(cmdOutput);
                            cmdOutput = cmdOutput.concat("\n").concat("License Manager is already running!");
                            return cmdOutput;
                        }
                    } catch (CommandExecutionException ce) {
                        // status failed, so run the start command
                        String cmdStartOutput = command.executeCommandLineImpl(null, charset);
                        cmdOutput = cmdOutput.concat("License Manager was not running!\n\n").concat(cmdStartOutput);
                        return cmdOutput;
                    }
                }
    
                // change the command if testing data inquiry
                if (command.getKey().equals(COMMAND_KEY.data_inquiry)) {
                    // A data inquiry test runs the port's own implementation command, so the auth
                    // reload and commandLine override below apply to that command.
                    command = parentPort.getDataInquiryImplementation();
                }
                CommandSettings commandSettings = parentPort.getCommandSettings(command.getKey());
                if (commandSettings != null) {
                    command.reloadAuth(commandSettings, parentPort.getLMType(), parentPort.getPortAsNumber());
                }
                if (commandLine != null) {
                    // The override stays on the command object after the test returns.
                    command.setCommandLine(commandLine);
                }
                    
                return command.executeCommandLineImpl(null, charset);
            }
            catch (CommandExecutionException ce) {
                logger.error(ce.getMessage(), ce);
                // Returns the carried output followed by the message, or just the message when the
                // output is blank.
                return StringUtils.isBlank(ce.getOutput()) ? ce.getMessage() : ce.getOutput() + "\n" + ce.getMessage();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return e.getMessage();
            }
        }
        
    /**
     * Copies only the command line, interval, timeout and sequential flag; every other setting of
     * this instance stays as it was.
     */
    public void mergeSettings(Command command) {
        this.commandLine = command.commandLine;
        this.timeInterval = command.timeInterval;
        this.commandTimeout = command.commandTimeout;
        this.sequential = command.sequential;
    }
}
