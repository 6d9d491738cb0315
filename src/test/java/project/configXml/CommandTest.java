/*
 * Runs Command.executeCommandLine on shell command lines. It covers single and semicolon-separated
 * sub-commands, failing exit codes and timeouts, date placeholders, input fed to a prompt, and
 * HTTP commands that fetch an OAuth bearer token first. It also covers Command.testExecution,
 * which runs the port's status command before a start command. Commands built through Descriptors
 * take their flags from descriptor XML: sequential, output-delimiter, need-prompt-exec and auth.
 */
package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import project.lmsettings.Descriptors;
import project.lmsettings.Registry;
import stubs.server.ReceivingServer;

class CommandTest {
    @TempDir
    Path dir;

    /**
     * Builds an on-demand status command from a raw command line, with no port attached.
     */
    static Command command(String line) {
        return new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, line);
    }

    @Test
    void runsOneCommand() {
        assertEquals("hello\n", command("echo hello").executeCommandLine());
    }

    @Test
    void runsSubCommandsInSequenceOnlyWhenTheDescriptorSaysSo() throws Exception {
        // w.sh writes f only after half a second, so cat f finds the file only if it runs after
        // w.sh has finished.
        Files.write(dir.resolve("w.sh"), Collections.singletonList("sleep 0.5; echo a > f"));
        String line = "sh w.sh;cat f";
        Command sequential = new Command(Descriptors.command("<status sequential=\"true\" output-delimiter=\"|\">" + line + "</status>"), Descriptors.port("FLEXlm"));
        // Run in sequence, the outputs are joined with the "|" delimiter. w.sh prints nothing,
        // which gives "|a\n".
        assertEquals("|a\n", sequential.executeCommandLine(dir.toString(), Charset.defaultCharset()));
        Files.delete(dir.resolve("f"));
        // f is deleted first. Without sequential, cat runs before w.sh recreates f, fails, and the
        // whole execution throws.
        Command parallel = new Command(Descriptors.command("<status>" + line + "</status>"), Descriptors.port("FLEXlm"));
        assertThrows(CommandExecutionException.class, () -> parallel.executeCommandLine(dir.toString(), Charset.defaultCharset()));
    }

    @Test
    void aFailingExitCodeOrATimeoutFailsWithTheOutput() throws Exception {
        Files.write(dir.resolve("fail.sh"), Collections.singletonList("echo partial; exit 3"));
        CommandExecutionException failed = assertThrows(CommandExecutionException.class,
                () -> command("sh " + dir.resolve("fail.sh")).executeCommandLine());
        // The message carries the exit code, and output printed before the exit stays on the
        // exception.
        assertEquals("Exit code: 3", failed.getMessage());
        assertTrue(failed.getOutput().contains("partial"));

        Command slow = command("sleep 10");
        // The timeout is in seconds. Finishing within 5000 ms against sleep 10 shows that the
        // process is given up on rather than waited for.
        slow.setCommandTimeout(1);
        long start = System.currentTimeMillis();
        CommandExecutionException timedOut = assertThrows(CommandExecutionException.class, slow::executeCommandLine);
        assertTrue(timedOut.getOutput().contains("timed out"));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void fillsDateParametersTwoIntervalsBack() {
        Command dated = command("echo @date@format:epochsec@ @date@format:yyyy@");
        // The placeholders resolve two intervals back: with an interval of 30, epochsec is the
        // current time minus 60 seconds (checked within 5 seconds), and yyyy is the current year.
        dated.setTimeInterval(30);
        String[] output = dated.executeCommandLine().trim().split(" ");
        long expected = System.currentTimeMillis() / 1000 - 60;
        assertTrue(Math.abs(Long.parseLong(output[0]) - expected) < 5);
        assertEquals(String.valueOf(Year.now().getValue()), output[1]);
    }

    @Test
    void anHttpCommandWithOAuthSendsTheBearerToken() throws Exception {
        ReceivingServer server = new ReceivingServer(0, "c1", "s1", false, Collections.emptyList());
        server.start();
        String brokerPath = System.getProperty("broker.path");
        // broker.path points at the temp directory, so Registry writes the properties file there.
        // The previous value, or its absence, is restored in finally.
        System.setProperty("broker.path", dir.toString());
        try {
            // An empty properties file for FVA on port 27000 is written, then filled with the
            // client id, secret and token URL used for OAuth.
            Files.write(dir.resolve("fva@27000.properties"), Collections.singletonList(""));
            Registry.updateProperties("FVA", 27000, new java.util.HashMap<String, String>() {{
                put("oauth.client_id", "c1");
                put("oauth.client_secret", "s1");
                put("token.url", server.base() + "/identity/connect/token");
            }});
            Port port = Descriptors.port("FVA");
            Command http = new Command(Descriptors.command("<data_inquiry auth=\"OAuth\">" + server.base() + "/healthCheck</data_inquiry>"), port);
            // The body comes from the server's health check. Exactly one token is issued for the
            // one request.
            assertEquals("Healthy", http.executeCommandLine());
            assertEquals(1, server.tokensIssued());
        } finally {
            server.stop();
            if (brokerPath == null) System.clearProperty("broker.path");
            else System.setProperty("broker.path", brokerPath);
        }
    }

    @Test
    void aTokenWithoutExpiryIsUsedOnceAndThenFetchedAgain() throws Exception {
        AtomicInteger issued = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each request returns a new token, t1, t2 and so on, with no expiry field, so the number
        // in the token shows how many fetches have happened.
        server.createContext("/token", exchange -> {
            byte[] token = ("{\"access_token\":\"t" + issued.incrementAndGet() + "\",\"token_type\":\"Bearer\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, token.length);
            exchange.getResponseBody().write(token);
            exchange.close();
        });
        server.start();
        Properties properties = new Properties();
        properties.setProperty("token.url", "http://localhost:" + server.getAddress().getPort() + "/token");
        OAuthCommandAuthImpl auth = new OAuthCommandAuthImpl(properties);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // Two doAuth calls return t1 and then t2, so a token without an expiry is never
            // reused.
            assertEquals("Bearer t1", auth.doAuth(new HttpGet("http://localhost/"), client).getFirstHeader("Authorization").getValue());
            assertEquals("Bearer t2", auth.doAuth(new HttpGet("http://localhost/"), client).getFirstHeader("Authorization").getValue());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void promptExecFeedsTheCommandsToTheFirstOnesInput() throws Exception {
        // need-prompt-exec starts the first sub-command, sh, and writes the rest to its input. The
        // shell echoes fed and then exits.
        Command prompt = new Command(Descriptors.command("<status need-prompt-exec=\"true\">sh;echo fed;exit</status>"), Descriptors.port("FLEXlm"));
        assertEquals("fed\n", prompt.executeCommandLine());
        Command cat = new Command(Descriptors.command("<status need-prompt-exec=\"true\">cat;typed</status>"), Descriptors.port("FLEXlm"));
        // cat copies the fed line back. The 5 second timeout bounds the run in case cat keeps
        // waiting for more input.
        cat.setCommandTimeout(5);
        assertEquals("typed\n", cat.executeCommandLine());
    }

    @Test
    void testingStartChecksTheStatusFirst() {
        Port port = Descriptors.port("FLEXlm");
        Command start = port.getCommandByKey(COMMAND_KEY.start);
        start.setCommandLine("echo started");
        port.getCommandByKey(COMMAND_KEY.status).setCommandLine("echo up");
        // When status succeeds, the manager is reported as already running and the start line is
        // never run.
        String running = Command.testExecution(start, port, null);
        assertTrue(running.endsWith("License Manager is already running!"));
        assertFalse(running.contains("started"));

        // false exits nonzero, so status fails. Start then runs, and its output follows the "was
        // not running" notice and a blank line.
        port.getCommandByKey(COMMAND_KEY.status).setCommandLine("false");
        assertTrue(Command.testExecution(start, port, null).endsWith("License Manager was not running!\n\nstarted\n"));
    }
}
