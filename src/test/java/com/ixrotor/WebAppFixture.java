package com.ixrotor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.htmlunit.ScriptException;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.hsqldb.server.ServerConstants;

/**
 * The shared test fixture: the HSQLDB server of the database gezdemo on localhost:9002, loaded
 * from the shipped SQL, and the web app of src/main/webapp in an embedded Jetty on a free port.
 */
public final class WebAppFixture {

	public static final String DB_URL = "jdbc:hsqldb:hsql://localhost:9002/gezdemo";

	private static String base;

	private WebAppFixture() {
	}

	/** Starts the database and the web app once per test run; returns the app's base URL. */
	public static synchronized String start() throws Exception {
		if (base != null) {
			return base;
		}
		org.hsqldb.server.Server db = new org.hsqldb.server.Server();
		db.setDatabaseName(0, "gezdemo");
		db.setDatabasePath(0, "mem:gezdemo");
		db.setPort(9002);
		db.setSilent(true);
		db.setNoSystemExit(true);
		db.start();
		if (db.getState() != ServerConstants.SERVER_STATE_ONLINE) {
			throw new IllegalStateException("HSQLDB did not start on port 9002");
		}
		try (Connection conn = DriverManager.getConnection(DB_URL, "SA", ""); Statement st = conn.createStatement()) {
			for (File file : sqlFiles()) {
				String sql = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				for (String stmt : sql.split(";\\s*\\n")) {
					String s = stmt.replaceAll("(?m)^--.*$", "").trim();
					if (!s.isEmpty()) {
						st.execute(s);
					}
				}
			}
		}
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// the webjars' META-INF/resources, which a container serves from WEB-INF/lib
		String webjars = WebAppFixture.class.getResource("/META-INF/resources/webjars").toString();
		app.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"),
				Resource.newResource(webjars.substring(0, webjars.length() - "webjars".length()))));
		app.setParentLoaderPriority(true);
		app.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		app.addBean(new ServletContainerInitializersStarter(app), true);
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		return base;
	}

	/** The shipped SQL: gezdemo.sql first, then the other files of WEB-INF/db by name. */
	private static List<File> sqlFiles() {
		List<File> files = new ArrayList<File>(Arrays.asList(new File("src/main/webapp/WEB-INF/db").listFiles()));
		Collections.sort(files);
		File main = new File("src/main/webapp/WEB-INF/db/gezdemo.sql");
		files.remove(main);
		files.add(0, main);
		return files;
	}

	/** Sends a request to the web app (POST when a form body is given) and returns the body. */
	public static String request(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
		}
		return body.toString("UTF-8");
	}

	/** Opens a connection to the database gezdemo. */
	public static Connection db() throws Exception {
		start();
		return DriverManager.getConnection(DB_URL, "SA", "");
	}

	/** The count of the database's open sessions. */
	public static int sessions() throws Exception {
		try (Connection db = db();
				ResultSet rs = db.createStatement().executeQuery("select count(*) from information_schema.system_sessions")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Opens a page of the web app in HtmlUnit with JavaScript on, waits for its scripts and requests,
	 * and adds the message of each script error to errors.
	 */
	public static HtmlPage page(String path, final List<String> errors) throws Exception {
		WebClient client = new WebClient();
		client.getOptions().setThrowExceptionOnScriptError(false);
		client.getOptions().setThrowExceptionOnFailingStatusCode(false); // scripts the page names and never calls
		client.setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
			@Override
			public void scriptException(HtmlPage page, ScriptException e) {
				errors.add(e.getMessage());
			}
		});
		HtmlPage page = client.getPage(start() + path);
		client.waitForBackgroundJavaScript(10000);
		return page;
	}
}
