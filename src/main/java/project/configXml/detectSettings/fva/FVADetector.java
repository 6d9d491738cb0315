/*
 * Decides whether a detected server can be queried by sending one HTTP GET, on top of the generic
 * detector's flow. The URL is the command line of the port's data_inquiry command. Any HTTP
 * response counts as reachable, while connection failures or timeouts make the port unqueryable.
 */
package project.configXml.detectSettings.fva;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.LoggerFactory;

import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.Port;
import project.configXml.detectSettings.Discoverable;
import project.configXml.detectSettings.GenericLMDetector;

public class FVADetector extends GenericLMDetector {
    public FVADetector() {
        super("LicServer", "FVA", NONE, NONE, NONE);
    }

    @Override
    protected boolean canBeQueried(Port p, Discoverable d) {
        Command dataInquiry = p.getCommandByKey(COMMAND_KEY.data_inquiry);
        String url = dataInquiry.getCommandLine();
        // Client and response are both closed by try-with-resources. The body is never read and
        // the status is not checked, so any status code, error codes included, yields true.
        try (CloseableHttpClient client = createHttpClientBuilder().build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))
        ) {
            return true;
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return false;
        }
    }

    protected HttpClientBuilder createHttpClientBuilder() {
        // All three timeouts are 1000 ms, so an unreachable host stalls detection for about a
        // second per phase. useSystemProperties lets JVM proxy and SSL settings apply.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(1000)
                .setConnectionRequestTimeout(1000)
                .setSocketTimeout(1000)
                .build();
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(config);
    }
}
