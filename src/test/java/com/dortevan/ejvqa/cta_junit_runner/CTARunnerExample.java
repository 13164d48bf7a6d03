/*
 * Shows a JUnit 4 class run through CTARunner, with two passing tests and one ignored test.
 */
package com.dortevan.ejvqa.cta_junit_runner;

import static org.junit.Assert.assertEquals;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Example of a test class run by the CTA Runner: each test is logged and its status sent to CTA.
 * Run it with: mvn -B test -Dtest=CTARunnerExample
 */
@RunWith(CTARunner.class)
public class CTARunnerExample {

	@Test
	public void addsNumbers() {
		assertEquals(4, 2 + 2);
	}

	@Test
	public void joinsStrings() {
		assertEquals("CTA runner", "CTA" + " " + "runner");
	}

	@Ignore("not ready yet")
	@Test
	public void notReadyYet() {
		// This assertion would fail if it ran, but @Ignore keeps the method from running, so the
		// class still passes.
		assertEquals(5, 2 + 2);
	}
}
