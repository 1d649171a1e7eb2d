/*
 * Checks that every generator name gives a generator that writes the HelloWorldView test through
 * its service, and that the lite parser retries a request after a server error.
 */
package com.vaadin.uitest.ai;

import com.sun.net.httpserver.HttpServer;
import com.vaadin.uitest.TestCodeGenerator;
import com.vaadin.uitest.base.AbstractTest;
import com.vaadin.uitest.ai.services.AiServiceConstants;
import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiRoute;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LLMServicesTest extends AbstractTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachGeneratorWritesTheTestThroughItsService() throws Exception {
        String url = startStandIns(false);
        UiLogin login = new UiLogin(url + "/login", "admin", "secret", "#username", "#password", "#submit");
        for (String name : List.of("VectorDB", "OpenAi", "OpenAIFull", "OpenAILite", "AiAssistant", "PlayWright")) {
            // Read again on each pass, so no generator sees a route another one changed.
            UiRoute route = getRouteJson("ui-tests.yml", "HelloWorldView");

            File test = TestCodeGenerator.getGeneratorImplementation(name).generateTest(route, folder.getRoot(), false,
                    login, null);

            String source = FileUtils.readFileToString(test, StandardCharsets.UTF_8);
            // The test lands under the given tests dir by its package path, com/example.
            Assert.assertEquals(name, new File(folder.getRoot(), "com/example/HelloWorldViewIT.java"), test);
            Assert.assertTrue(name, source.contains("class HelloWorldViewIT"));
            // The full prompt has no login lines
            Assert.assertEquals(name, !name.equals("OpenAIFull"), source.contains("secret"));
        }
    }

    @Test
    public void liteParserRetriesAFailedRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A local server on a port the system picks; the first request gets a 500 with an error
        // body and later ones get a completion holding "Scenario: again".
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            boolean fail = requests.incrementAndGet() == 1;
            byte[] body = (fail ? "{\"error\":{\"message\":\"busy\",\"type\":\"server_error\"}}"
                    : "{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"Scenario: again\"}}]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // OPENAI_API_URL is a static field shared by the whole JVM, so it is saved here and put
        // back in finally, where the server is also stopped.
        String previous = AiServiceConstants.OPENAI_API_URL;
        try {
            AiServiceConstants.OPENAI_API_URL = "http://localhost:" + server.getAddress().getPort();
            // The server reads no headers, so any key works; one is set so the service has a key
            // to send.
            KeysUtils.setKeys("key", null, null);
            AiArguments arguments = new AiArguments();
            arguments.setPrompt("Generate UI test descriptions using Gherkin syntax.");

            Assert.assertEquals("Scenario: again", new ChatGPTParserLiteService().requestAI(arguments));
            // Two requests: the failed one and a single retry.
            Assert.assertEquals(2, requests.get());
        } finally {
            AiServiceConstants.OPENAI_API_URL = previous;
            server.stop(0);
        }
    }
}
