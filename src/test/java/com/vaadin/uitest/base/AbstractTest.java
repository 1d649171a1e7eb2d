package com.vaadin.uitest.base;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.services.AiServiceConstants;
import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.browser.ChromeBrowser;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.io.FileUtils;
import org.apache.maven.project.MavenProject;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Base class for tests.
 */
@NotThreadSafe
public abstract class AbstractTest {

	/**
	 * Relative to the working directory; TEST_PROJECT_TEST_SOURCES becomes
	 * target/test-classes/project-to-test/src/test/java.
	 */
	public static final String TEST_PROJECT_FOLDER = "target/test-classes/project-to-test/";
	public static final String TEST_PROJECT_TEST_SOURCES = TEST_PROJECT_FOLDER
			+ "src/test/java";
	public static final String REFERENCES_FOLDER = TEST_PROJECT_FOLDER
			+ File.separator + "test-references";

	@Rule
	public TestName name = new TestName();

	private static final Map<Boolean, String> STAND_INS = new HashMap<>();

	private Thread serverThread;
	private ServerSocket serverSocket;
	/**
	 * Volatile because the server thread writes it in accept while the test thread reads it.
	 */
	protected volatile String request;

	/**
	 * Reset the ServiceLocator after each test
	 */
	@After
	public void closeFakeServer() throws Exception {
		// Reset runs after every test, whether or not it registered a fake.
		LLMService.ServiceLocator.reset(null);
		if (serverThread != null) {
			// Interrupting only stops the loop between connections; a thread blocked in accept is
			// released when the socket is closed below, which makes accept throw and ends the
			// thread.
			serverThread.interrupt();
			serverThread = null;
		}
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
	}

	/**
	 * Checks if the OpenAI TOKEN is set
	 * 
	 * @return true if set
	 */
	protected boolean isTokenSet() {
		// Only a null key counts as unset.
		boolean hasToken = KeysUtils.getOpenAiKey() != null;
		if (!hasToken) {
			System.out.println(" !! " + getClass().getSimpleName() + ":"
					+ name.getMethodName()
					+ " test ignored because OPENAI_TOKEN is undefined. !!");
		}
		return hasToken;
	}

	protected boolean isPineconeKeySet() {
		boolean ret = KeysUtils.getPineconeKey() != null
				&& KeysUtils.getPineconeUrl() != null;
		if (!ret) {
			System.out.println(" !! " + getClass().getSimpleName() + ":"
					+ name.getMethodName() + " test ignored because "
					+ "PINECONE_API_KEY and/or "
					+ "PINECONE_API_URL is undefined. !!");
		}
		return ret;
	}

	protected boolean isBrowserRunning() {
		// The app URL is fixed, so an app on another port is reported as not running.
		boolean browserRunning = ChromeBrowser.isServerRunning("http://localhost:8080");
		if (!browserRunning) {
			System.out.println(" !! " + getClass().getSimpleName() + ":"
					+ name.getMethodName()
					+ " test ignored because APP is not running in port 8080 !!");
		}
		return browserRunning;

	}

	protected boolean isRealCallsEnabled() {
		// Presence is enough: a value such as "false" still enables real calls.
		boolean realCalls = System.getenv().containsKey("enableRealCalls")
				|| System.getProperty("enableRealCalls") != null;
		if (!realCalls) {
			System.out
					.println(" !! " + getClass().getSimpleName() + ":"
							+ name.getMethodName()
							+ " test ignored because enableRealCalls is not set !!");
		}
		return realCalls;

	}

	/**
	 * Starts and returns a very simple HTTP web server that returns an UI View
	 */
	protected Thread startFakeWebserver(String loginHtml, String viewHtml, int port, boolean debug) throws Exception {
		// The login page answers only the first request; every later request gets the view. The
		// socket is kept in the field, so closeFakeServer closes it.
		ServerSocket serverSocket = this.serverSocket = new ServerSocket(port);
		// The socket is captured in a local, so the thread keeps using the one it was started with
		// even after the field is cleared.
		serverThread = new Thread(() -> {
			try {
				if (loginHtml != null) {
					// The login page goes only to the first non-favicon connection; every later
					// one gets viewHtml.
					accept(serverSocket, loginHtml, debug);
				}
				// The interrupt flag is checked only between connections.
				while (!Thread.currentThread().isInterrupted()) {
					accept(serverSocket, viewHtml, debug);
				}
			} catch (Exception e) {
				// A Runnable lambda cannot throw checked exceptions, so failures surface as
				// RuntimeException on the server thread.
				throw new RuntimeException(e);
			}
		});
		serverThread.start();
		return serverThread;
	}

	private void accept(ServerSocket socket, String htmlContent, boolean debug)
			throws IOException {
		// Each call serves one connection and reads only the header lines, up to the first blank
		// line or end of stream; any request body is left unread.
		Socket clientSocket = socket.accept();
		OutputStream output = clientSocket.getOutputStream();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(clientSocket.getInputStream()));
		String line;
		String request = "";
		while ((line = reader.readLine()) != null) {
			if (line.isBlank()) {
				break;
			}
			request += line + "\n";
		}
		// Only the latest request's headers are kept, for subclasses to inspect.
		this.request = request;
		if (debug) {
			System.out.println(request);
		}
		String response;
		// Favicon requests get an empty 404 instead of the page.
		if (request.contains("/favicon.ico")) {
			response = "HTTP/1.1 404 Not Found\r\n\r\n";
		} else {
			// Content-Length is the UTF-8 byte count of the page.
			response = "HTTP/1.1 200 OK\r\n" + "Content-Type: text/html\r\n"
					+ "Connection: close \r\n" + "Content-Length: "
					+ htmlContent.getBytes(StandardCharsets.UTF_8).length + "\r\n" + "\r\n" + htmlContent;
		}
		// Encoded as UTF-8, matching the byte count used in Content-Length.
		output.write(response.getBytes("UTF-8"));
		output.flush();
		clientSocket.close();
		// After a favicon request it serves one more connection with the same page, so a favicon
		// fetch never uses up the login page's turn.
		if(request.contains("favicon")) {
			accept(socket, htmlContent, debug);
		}
	}

	/**
	 * Registers a mock for a service
	 *
	 */
	protected void startFakeOpenAI(Class<? extends LLMService> clazz,
			String... responses) throws Exception {
		// The class's entry is reset before a new service is created, wrapped in a spy and
		// registered under the same class.
		LLMService.ServiceLocator.reset(clazz);
		LLMService service = LLMService.ServiceLocator.createService(clazz);
		LLMService spy = Mockito.spy(service);
		LLMService.ServiceLocator.setService(clazz, spy);
		// The counter is per fake: with responses {"A"} the first call returns "A" and the second
		// throws "request #2, but it was only configured for 1".
		Mockito.doAnswer(new Answer<String>() {
			int c = 0;

			@Override
			public String answer(InvocationOnMock invocation) throws Throwable {
				if (c >= responses.length) {
					throw new IllegalArgumentException("FakeOpenAI received " +
							"request #" + (c + 1) + ", but it was only " +
							"configured for " + responses.length);
				} else {
					return responses[c++];
				}
			}
		}).when(spy).requestAI(Mockito.any(AiArguments.class));
	}

	/**
	 * Load UiModel from views.json source
	 *
	 * @throws Exception
	 */
	protected UiModel loadModel(String fileName) throws Exception {
		// Load Java Source and Html
		URL res = getClass().getClassLoader().getResource(fileName);
		// A classpath resource is preferred; otherwise the name is taken as a file path relative
		// to the working directory.
		File jsonFile = (res == null) ? new File(fileName)
				: new File(res.toURI());
		// Each route's file is resolved against the model file's own directory.
		File project = jsonFile.getParentFile();
		UiModel model = Generator.parseJson(jsonFile);
		for (UiRoute route : model.getViews()) {
			// Only missing sources are read from disk, so sources already in the model are kept.
			if (route.getSource() == null) {
				File srcFile = new File(project, route.getFile());
				route.setSource(FileUtils.readFileToString(srcFile, "UTF-8"));
			}
		}
		return model;
	}

	/**
	 * Gets UiRoute from UiModel given fileName and className
	 *
	 * @throws Exception
	 */
	protected UiRoute getRouteJson(String fileName, String className)
			throws Exception {
		UiModel model = loadModel(fileName);
		// Returns null when no route's class name contains className.
		return getRouteFromModel(model, className);
	}

	/**
	 * Visits all view's Using Parser methods.
	 */
	protected void visitHtmlViews(UiModel model, Parser parser,
			boolean forceVisit) {
		// Login happens first, before any view page is requested.
		if (model.getLogin() != null) {
			parser.doLogin(model.getLogin());
		}
		for (UiRoute route : model.getViews()) {
			// Unless forced, routes with non-blank HTML are skipped.
			if (!forceVisit && route.getHtml() != null
					&& !route.getHtml().isBlank()) {
				continue;
			}
			parser.getViewHtml("body", null, null, route);
		}
	}

	/**
	 * Gets UiRoute from UiModel given className
	 *
	 * @throws Exception
	 */
	protected UiRoute getRouteFromModel(UiModel model, String className)
			throws Exception {

		for (UiRoute route : model.getViews()) {
			// Substring match where the first hit wins, so a short name such as "View" returns the
			// first route that contains it.
			if (route.getClassName().contains(className)) {
				return route;
			}
		}

		// Null signals that no route matched.
		return null;
	}

	/**
	 * Starts the stand-ins of stubs/ once per run, with or without their login, points the
	 * OpenAI clients and Pinecone at them and returns their URL.
	 */
	protected static synchronized String startStandIns(boolean login) throws Exception {
		// Cached per login flag, so a second call with the same flag reuses the running process.
		String url = STAND_INS.get(login);
		if (url == null) {
			int port;
			// Binding port 0 picks a free port, which is freed again before the child process
			// binds it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// Starts this JVM's own java launcher on the single-file source stubs/StandIns.java,
			// with the port as its argument.
			List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
					"stubs/StandIns.java", String.valueOf(port)));
			if (login) {
				command.add("--login");
			}
			Process process = new ProcessBuilder(command).inheritIO().start();
			// The child process is destroyed when this JVM shuts down.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Tries to connect up to 300 times, 100 ms apart (about 30 seconds), stopping at the
			// first success; if none succeeds the URL is still returned.
			for (int i = 0; i < 300; i++) {
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			url = "http://localhost:" + port;
			STAND_INS.put(login, url);
		}
		// Set on every call, cached or not, so switching the login flag repoints the OpenAI
		// clients to the matching process.
		AiServiceConstants.OPENAI_API_URL = url;
		KeysUtils.setKeys("stand-in", "stand-in", url);
		return url;
	}

	/**
	 * A copy of the sample project in the folder, with a Maven project for it.
	 */
	protected MavenProject copyTestProject(File folder) throws IOException {
		// The source path is relative to the working directory, and files already in the folder
		// are overwritten by same-named ones.
		FileUtils.copyDirectory(new File("src/test/resources/project-to-test"), folder);
		// Only the pom file and the two output directories are set on the project.
		MavenProject project = new MavenProject();
		project.setFile(new File(folder, "pom.xml"));
		project.getBuild().setOutputDirectory(new File(folder, "target/classes").getPath());
		project.getBuild().setTestOutputDirectory(new File(folder, "target/test-classes").getPath());
		return project;
	}

	/**
	 * Sets the named fields of the object, those of its superclasses included, as Maven sets the
	 * parameters of a goal.
	 */
	protected <T> T setFields(T object, Object... namesAndValues) throws Exception {
		// Arguments alternate name and value, for example setFields(goal, "a", 1, "b", x); an odd
		// count fails when the value index runs past the end.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// The search walks from the runtime class upward, and the first class declaring the
			// name wins, so a subclass field hides a superclass field of the same name; a name
			// found nowhere is skipped silently.
			for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field field = c.getDeclaredField((String) namesAndValues[i]);
					field.setAccessible(true);
					// A value of the wrong type makes Field.set throw IllegalArgumentException.
					field.set(object, namesAndValues[i + 1]);
					break;
				} catch (NoSuchFieldException e) {
					// declared in a superclass
				}
			}
		}
		return object;
	}

	protected String readTestFileContent(String filePath) throws IOException {
		// The path is taken relative to TEST_PROJECT_FOLDER and read as UTF-8.
		return FileUtils.readFileToString(
				new File(TEST_PROJECT_FOLDER, filePath), "utf-8");
	}

}
