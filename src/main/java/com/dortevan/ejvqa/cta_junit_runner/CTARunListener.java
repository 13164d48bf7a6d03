package com.dortevan.ejvqa.cta_junit_runner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * This class is a listener for the junit test.
 * The current stage of test execution can be followed from the status method.
 * Implements listener pattern.
 *
 */
public class CTARunListener extends RunListener {

	/**
	 * Properties, needed for logging into text file and execution statistics sending off to CTA
	 * Initialize logger with the specified name.
	 * Open a connection to CTA web service API
	 * Close a connection to CTA web service API
	 * Set once variable,
	 * which warning message do not occurred when failed/assumed failed
	 * Report any errors to the log4j and CTA.
	 */
	private static final String baseURL = "http://localhost:3000/testframework/";
	private static final String CTAURL = baseURL + "testStatus?";
	private static final String CTAURLSTEP = baseURL + "stepStatus?";
	/**
	 * Built from "log4j2.xml" resolved against the working directory. If the file cannot be
	 * loaded, setLogger returns null and getInstance substitutes a LogManager logger.
	 */
	private static Logger logger = setLogger(CTARunListener.class.getSimpleName(), "log4j2.xml");
	private static HttpURLConnection connection = null;
	private static CTARunListener _instance = null;
	private static boolean isCTAEnabled = true;
	/**
	 * Set by testFailure and testAssumptionFailure so that testFinished does not also send an "OK"
	 * for the same test. testStarted clears it. It is only set when CTA is enabled, so with CTA
	 * off every test logs "Test Finished".
	 */
	private static boolean isReported = false;
	/*
	 * Test details variables
	 */
	private static String currentTestSuiteName = null;
	private static String startDateTime = null;

	/**
	 * Synchronized to prevent multithreaded access!
	 *
	 * @return the shared listener instance
	 */
	public static synchronized CTARunListener getInstance() {
		// Covers the case where setLogger returned null at class load.
		if (logger == null)
			logger = LogManager.getLogger(CTARunListener.class.getSimpleName());
		// One shared instance, so the runner removes the same object it added.
		if (_instance == null)
			_instance = new CTARunListener();
		return _instance;
	}

	/**
	 * Called before any tests execution has been executed.
	 *
	 * @param description
	 *            describes the tests to be runned
	 */
	@Override
	public void testRunStarted(Description description) {
		try {
			// Gives eight date digits, an underscore and six time digits. A new formatter is made
			// per call because SimpleDateFormat is not thread-safe.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			startDateTime = dateFormat.format(new Date());
			String displayName = description.getDisplayName();
			// Keeps the text after the last dot, so "a.b.MyTest" becomes "MyTest". With no dot,
			// lastIndexOf gives -1 and the whole name is kept.
			currentTestSuiteName = displayName.substring(displayName.lastIndexOf('.') + 1, displayName.length());
			logger.info("Test >>" + currentTestSuiteName + "<<Start at :\t" + startDateTime);
			logger.info("Number of tests to execute:" + description.testCount());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Writes a static field, so it changes the setting for every user of the listener.
	 */
	public void setIsCTAEnabled(boolean isCTAEnabled) {
		CTARunListener.isCTAEnabled = isCTAEnabled;
	}
	
	public boolean getIsCTAEnabled() {
		return CTARunListener.isCTAEnabled;
	}

	/**
	 * Called when all tests have finished
	 *
	 * @param result
	 *            the summary of the test run, including all the tests that
	 *            failed
	 */
	@Override
	public void testRunFinished(Result result) {
		try {
			logger.info("Test end:\t" + currentTestSuiteName);
			logger.info("Total execution time:" + result.getRunTime());
			logger.info("Number of tests to execute:" + result.getRunCount());
			logger.info("Ignored tests:" + result.getIgnoreCount());
			logger.info("Failures:" + result.getFailureCount());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}		
	}

	/**
	 * Called when an atomic test is about to be started.
	 *
	 * @param description
	 *            the description of the test that is about to be run (generally
	 *            a class and method name)
	 */
	@Override
	public void testStarted(Description description) {
		try {
			logger.info("Test Starting:\t" + description.getMethodName());
			isReported = false;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Called when an atomic test has finished, whether the test succeeds or
	 * fails.
	 *
	 * @param description
	 *            the description of the test that just ran
	 */
	@Override
	public void testFinished(Description description) {
		// Sends "OK" only when no failure was reported since the last testStarted.
		if(false == CTARunListener.isReported) {
			try {
				logger.info("Test Finished:\t" + description.getMethodName());
				if(true == CTARunListener.isCTAEnabled) {
					SendCTAListenerRequestTestStatus(CTAURL, description.getMethodName(), description.getMethodName(), "OK", description.getMethodName() + ":\t" + "OK", description.getClassName());
				}
			} catch (Exception e) {
				logger.error("testFinished, sending result ... error:\t" + e.getMessage());
			}
		}
	}

	/**
	 * Called when an atomic test fails, or when a listener throws an exception.
	 * <p/>
	 * <p>
	 * In the case of a failure of a test, the test will still be considered
	 * 'finished', and no additional information will be provided beyond that
	 * provided by the testFinished() method.
	 *
	 * @param failure
	 *            describes the test that failed and the exception that was
	 *            thrown
	 */
	@Override
	public void testFailure(Failure failure) {
		try {			
			logger.error("Test Failed:\t" + failure.getDescription().getMethodName());
			if(true == CTARunListener.isCTAEnabled) {
				// The flag is raised before sending, so a failed request still keeps testFinished
				// from reporting the test as OK.
				CTARunListener.isReported = true;
				SendCTAListenerRequestTestStatus(CTAURL, failure.getDescription().getMethodName(), failure.getDescription().getMethodName() + "-" + failure.getMessage(), "Failed", failure.getDescription().getMethodName() + ":\t" + "Failed", failure.getDescription().getClassName());
			}
		} catch (Exception e) {
			logger.error("testFailure, sending result error:\t" + e.getMessage());
		}
	}

	/**
	 * Called when an atomic test fails due to an AssumptionViolatedException, so
	 * it is skipped
	 *
	 * @param failure
	 *            describes the test that failed and the
	 *            AssumptionViolatedException that was thrown
	 */
	@Override
	public void testAssumptionFailure(Failure failure) {
		try {
			logger.error("Test Assumption Failed:\t" + failure.getDescription().getMethodName());
			if(true == CTARunListener.isCTAEnabled) {
				// Assumption failures are reported to CTA with the same "Failed" status as real
				// failures.
				CTARunListener.isReported = true;
				SendCTAListenerRequestTestStatus(CTAURL, failure.getDescription().getMethodName(), failure.getDescription().getMethodName() + "-" + failure.getMessage(), "Failed", failure.getDescription().getMethodName() + ":\t" + "Failed", failure.getDescription().getClassName());
			}
		} catch (Exception e) {
			logger.error(e.getMessage());			
		}

	}

	/**
	 * Called when a test will not be run, generally because a test method is
	 * annotated with {@link org.junit.Ignore}.
	 *
	 * @param description
	 *            describes the test that will not be run
	 */
	@Override
	public void testIgnored(Description description) {
		try {
			logger.warn("Test Ignored:\t" + description.getMethodName());			
			if(true == CTARunListener.isCTAEnabled) {
				// JUnit fires testIgnored instead of testStarted and testFinished, so this is the
				// only report an ignored test gets.
				SendCTAListenerRequestTestStatus(CTAURL, description.getMethodName(), description.getMethodName(), "Inconclusive", description.getMethodName() + ":\t" + "Inconclusive", description.getClassName());
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}


	/**
	 * This method is responsible, to wrap-up
	 * the test name
	 * the descriptio
	 * the status
	 * the error message as String
	 * generated by test execution and send to CTA Web Service
	 * 
	 * @param BaseURL - directory, where resource is located
	 * @param id
	 * @param description
	 * @param status
	 * @param message
	 * @param category
	 */
	private void SendCTAListenerRequestTestStatus(String BaseURL, String id, String description, String status, String message, String category) {
		try {
			StringBuilder result = new StringBuilder();
			String targetURL = BaseURL;
			// URLEncoder.encode throws on a null value, for example a description with no method
			// name. The catch below logs it and no request is sent.
			targetURL += "id="+URLEncoder.encode(id, "UTF-8");
			targetURL += "&description="+URLEncoder.encode(description, "UTF-8");
			// Status and categories are appended without encoding. The callers pass fixed words
			// for status and a class name for categories.
			targetURL += "&status="+status;
			targetURL += "&message="+URLEncoder.encode(message, "UTF-8");
			targetURL += "&categories="+category;
			//Create connection
			URL url = new URL(targetURL);
			// Each request replaces the shared static connection.
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Get Response
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()))) {
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
					logger.debug("Sending execution result to CTA: \tGET:\t" + result);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			logger.error("Error while read response from CTA: \t" + e.getMessage());
		} catch (Exception ex) {
			logger.error("Error while get response from CTA: \t" + ex.getMessage());
		} 
	}


	/**
	 * This method is responsible, to wrap-up
	 * the test name
	 * the descriptio
	 * the status
	 * the error message as String
	 * generated by test execution and send to CTA Web Service
	 *
	 * @param BaseURL - directory, where resource is located
	 * @param id - it is step name
	 * @param stepid - it is result of step execution
	 * @param status - all step are done or failed
	 * @param message - the important details failed or ok
	 */
	private void SendCTAListenerRequestStepStatus(String BaseURL, String id, String stepid, String status, String message) {
		try {
			StringBuilder result = new StringBuilder();
			String targetURL = BaseURL;
			targetURL += "id="+URLEncoder.encode(id, "UTF-8");
			targetURL += "&stepid="+URLEncoder.encode(stepid, "UTF-8");
			targetURL += "&status="+status;
			targetURL += "&message="+URLEncoder.encode(message, "UTF-8");


			URL url = new URL(targetURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Get Response
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(
					connection.getInputStream()))) {
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
					logger.debug("Sending execution step result to CTA: \tGET:\t" + result);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			logger.error("Error while read step response from CTA: \t" + e.getMessage());

		} catch (Exception ex) {
			logger.error("Error while get step response from CTA: \t" + ex.getMessage());

		} 
	}


	/**
	 * Set Test Logger for each logger.
	 * 
	 * @param name name of logger
	 * @param configPath path to config file for logging in xml format
	 * @return logger
	 */
	public final static Logger setLogger(final String name, final String configPath) {
		try {
			final ConfigurationFactory factory = XmlConfigurationFactory.getInstance();
			final ConfigurationSource configurationSource;
			// A missing file throws here, so the method prints the trace and returns null.
			try (FileInputStream configStream = new FileInputStream(new File(configPath))) {
				configurationSource = new ConfigurationSource(configStream);
			}
			// A private context keeps this configuration from changing loggers in the global
			// LogManager context.
			final LoggerContext context = new LoggerContext(name + "Context");
			final Configuration configuration = factory.getConfiguration(context, configurationSource);
			// Additivity is false, so events stop at this logger instead of also reaching parent
			// loggers.
			final LoggerConfig loggerConfig = new LoggerConfig(name, Level.ALL, false);
			configuration.addLogger(name, loggerConfig);
			context.start(configuration);
			return context.getLogger(name);	
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
