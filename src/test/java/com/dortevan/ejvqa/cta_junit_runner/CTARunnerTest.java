/*
 * Checks CTARunner and CTARunListener end to end by running the nested Sample class through
 * JUnitCore. Meanwhile a local HTTP server on port 3000 captures the status requests the listener
 * sends. Each test starts a fresh capture server before it runs and stops it afterwards. runSample
 * returns only the log text appended during that run, so each test's assertions see just their own
 * output. The listener is a shared singleton whose CTA switch one test turns off and then
 * restores, so no test may leave it changed.
 */
package com.dortevan.ejvqa.cta_junit_runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;

import com.sun.net.httpserver.HttpServer;

public class CTARunnerTest {

	/**
	 * The listener keeps appending to this file across runs, so runSample reads only the bytes
	 * past the length it saw before a run.
	 */
	private static final File LOG = new File("logs/cta-junit-runner.log");

	/** The class a user would annotate; run here through JUnitCore only. */
	@RunWith(CTARunner.class)
	public static class Sample {
		@Test
		public void passes() {
		}

		@Test
		public void fails() {
			assertEquals(1, 2);
		}

		@Ignore
		@Test
		public void ignored() {
		}

		@Test
		public void assumes() {
			Assume.assumeTrue(false);
		}
	}

	/** Query parameters of each request that reached the capture server. */
	private final List<Map<String, String>> requests = new ArrayList<>();
	private HttpServer server;
	private Result result;

	@Before
	public void startCaptureServer() throws Exception {
		// A new server binds the same port for every test, so stopCaptureServer must free the port
		// or the next create fails to bind.
		server = HttpServer.create(new InetSocketAddress("localhost", 3000), 0);
		server.createContext("/testframework/", exchange -> {
			Map<String, String> params = new HashMap<>();
			// The raw query is split on & and only each value is URL-decoded. For example,
			// id=passes&status=OK gives {id=passes, status=OK}.
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				params.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
			}
			// The handler runs on the server's thread, while the test thread reads the list after
			// the run.
			synchronized (requests) {
				requests.add(params);
			}
			// A length of -1 sends an empty 200 reply.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopCaptureServer() {
		server.stop(0);
	}

	/** Runs Sample and returns what the listener wrote to the log file during the run. */
	private String runSample() throws Exception {
		// The file length before the run marks where this run's log text begins.
		long start = LOG.length();
		result = JUnitCore.runClasses(Sample.class);
		try (RandomAccessFile file = new RandomAccessFile(LOG, "r")) {
			byte[] written = new byte[(int) (file.length() - start)];
			file.seek(start);
			file.readFully(written);
			return new String(written, "UTF-8");
		}
	}

	private void assertSampleResult() {
		// The three runs are passes, fails and assumes. JUnit counts the ignored test separately,
		// and it does not count a failed assumption as a failure, so only fails is a failure.
		assertEquals(3, result.getRunCount());
		assertEquals(1, result.getFailureCount());
		assertEquals(1, result.getIgnoreCount());
	}

	@Test
	public void runsTheClassAndReportsOneStatusPerTest() throws Exception {
		runSample();
		assertSampleResult();
		Map<String, String> statusById = new HashMap<>();
		for (Map<String, String> request : requests) {
			// Every request must carry the full binary class name, for example
			// com.dortevan.ejvqa.cta_junit_runner.CTARunnerTest$Sample.
			assertEquals(Sample.class.getName(), request.get("categories"));
			statusById.put(request.get("id"), request.get("status"));
		}
		// The listener sends one request for each Sample test, the ignored one included.
		assertEquals(4, requests.size());
		assertEquals("OK", statusById.get("passes"));
		assertEquals("Failed", statusById.get("fails"));
		// Unlike JUnit's own result, CTA receives Failed for a violated assumption.
		assertEquals("Failed", statusById.get("assumes"));
		assertEquals("Inconclusive", statusById.get("ignored"));
	}

	@Test
	public void logsEachStageToTheFile() throws Exception {
		String log = runSample();
		assertTrue(log, log.contains("Test >>CTARunnerTest$Sample<<Start at :"));
		assertTrue(log, log.contains("Test Starting:\tpasses"));
		assertTrue(log, log.contains("Test Failed:\tfails"));
		assertTrue(log, log.contains("Test Ignored:\tignored"));
		assertTrue(log, log.contains("Test end:\tCTARunnerTest$Sample"));
		assertTrue(log, log.contains("Ignored tests:1"));
		assertTrue(log, log.contains("Failures:1"));
	}

	@Test
	public void removesItsListenerWhenTheClassIsDone() throws Exception {
		RunNotifier notifier = new RunNotifier();
		// The test owns this notifier, so it can fire an event after the run ends. Clearing the
		// list first drops the statuses from the run, and an empty list afterwards shows the
		// listener no longer hears this notifier.
		new CTARunner(Sample.class).run(notifier);
		requests.clear();
		notifier.fireTestIgnored(Description.createTestDescription(Sample.class, "later"));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void sendsNothingWhenCTAIsDisabled() throws Exception {
		// The listener is a singleton, so the finally block turns CTA back on; without it, later
		// tests would capture no requests.
		CTARunListener.getInstance().setIsCTAEnabled(false);
		try {
			String log = runSample();
			assertTrue(requests.isEmpty());
			// Logging goes on with CTA off, and the failing test is still logged as finished.
			assertTrue(log, log.contains("Test Finished:\tfails"));
		} finally {
			CTARunListener.getInstance().setIsCTAEnabled(true);
		}
	}

	@Test
	public void completesAndLogsTheErrorWhenTheServiceIsDown() throws Exception {
		// Stopping the capture server early leaves nothing listening on port 3000, so the
		// listener's requests fail. The run must still give the same counts and log the error.
		server.stop(0);
		String log = runSample();
		assertSampleResult();
		assertTrue(log, log.contains("Error while read response from CTA"));
	}

	@Test
	public void setLoggerReturnsNullWithoutItsConfig() {
		// A config name that cannot be found gives null. The second call needs log4j2.xml on the
		// test classpath.
		assertNull(CTARunListener.setLogger("missing", "no-such-log4j2.xml"));
		assertNotNull(CTARunListener.setLogger("present", "log4j2.xml"));
	}
}
