package com.dortevan.ejvqa.cta_junit_runner;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runner.notification.StoppedByUserException;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * This class is used all the tests extend when switching on CTA Runner
 * This class is responsible on test execution.
 * It contain a listener to identify, when junit test is starting, over execution statistics, errors and other stuff
 */
public class CTARunner extends BlockJUnit4ClassRunner {

	/**
	 * Creates the CTA Runner for the given test class.
	 *
	 * @param klass
	 *            test class object for CTA runner
	 * @throws InitializationError
	 *             if the test class is malformed
	 */
	public CTARunner(Class<?> klass) throws InitializationError {
		super(klass);
	}

	/**
	 * Runs all the tests from the current test suite
	 * First - result return
	 * Add the CTA Listener
	 * After all, remove the CTA Listener from Run notifier
	 * @param notifier to register the listener
	 */
	@Override
	public void run(RunNotifier notifier) {
		Result result = new Result();
		RunListener resultListener = result.createListener();
		// Added first so the Result counts are updated before other listeners see each event. That
		// same Result is passed to fireTestRunFinished.
		notifier.addFirstListener(resultListener);
		notifier.addListener(CTARunListener.getInstance());		

		try {
			// BlockJUnit4ClassRunner.run does not fire run start and finish itself, so this runner
			// fires them for each test class. The display name is the class name that
			// testRunStarted shortens.
			notifier.fireTestRunStarted(super.getDescription());
			super.run(notifier);	
			// Not reached when the user stops the run, so testRunFinished is then never fired.
			notifier.fireTestRunFinished(result);
		} catch (StoppedByUserException e) {
			// stop the tests from running
			return;
		} finally {
			// Without removal, a later class run on the same notifier would add the listeners again
			// and every event would be handled twice.
			notifier.removeListener(CTARunListener.getInstance());
			notifier.removeListener(resultListener);
		}
	}
}
