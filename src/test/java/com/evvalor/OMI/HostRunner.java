package com.evvalor.OMI;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Robolectric as the app's host. Common.finish ends the process with System.exit, and Robolectric
 * ends each test's App with onTerminate, which calls it: that exit is refused with an EXIT_REFUSED
 * SecurityException, which the host takes as the app's end: the next test's App then starts with
 * a fresh Common, as a new process would.
 */
@SuppressWarnings("removal")
public class HostRunner extends RobolectricTestRunner {

	public static final String EXIT_REFUSED = "System.exit refused";

	static {
		// A static block, so the manager is installed once for the JVM, before any test runs.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				// Only an exit reached through Common.finish is refused; any other System.exit
				// goes through.
				for (StackTraceElement e : Thread.currentThread().getStackTrace())
					if (e.getClassName().equals(Common.class.getName()) && e.getMethodName().equals("finish"))
						throw new SecurityException(EXIT_REFUSED);
			}

			// Every other permission is allowed, so the only thing the manager changes is exit.
			@Override
			public void checkPermission(java.security.Permission perm) { }
		});
	}

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			super.afterTest(method, bootstrappedMethod);
		} catch (SecurityException e) {
			// Any other SecurityException is still a failure.
			if (!EXIT_REFUSED.equals(e.getMessage())) throw e;
		}
		try {
			// App is loaded again by each test's sandbox class loader, so its common field is
			// cleared on that copy. This makes the next App start with a fresh Common.
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(App.class.getName())
					.getField("common").set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
