package com.cyvavia.media.util.verifier;

/**
 * A helper class to validate input conditions.
 */
public class Verifier {

	/**
	 * Throws a new instance of the given exception class unless the
	 * condition holds.
	 */
	public static <T extends Throwable> void verify(boolean condition,
			Class<T> exceptionClass) throws T {
		if (condition)
			return;
		try {
			// The exception class needs an accessible no-argument constructor. If it cannot be
			// built, IllegalArgumentException is thrown instead.
			throw exceptionClass.newInstance();
		} catch (InstantiationException | IllegalAccessException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Verifies that a parameter condition is true.
	 * @param condition if false will throw exception
	 * @param message to use in the exception if thrown
	 * @throws IllegalArgumentException
	 * if condition is false
	 */
	public static void verifyParameter(boolean condition, String message) {
		if (!condition)
			throw new IllegalArgumentException(message);
	}

	/**
	 * Verifies that a parameter condition is true.
	 * @param condition if false will throw exception
	 * @throws IllegalArgumentException
	 * if condition is false
	 */
	public static void verifyParameter(boolean condition) {
		if (!condition)
			throw new IllegalArgumentException();
	}

	/**
	 * Verifies that an object instance is not null.
	 * @param <T>
	 * type of the object instance.
	 * @param obj
	 * object instance to be verified.
	 * @return
	 * object instance only if verified to be not null.
	 * @throws IllegalArgumentException
	 * if the object instance to be verified is null.
	 */
	public static <T> T verifyParameterNonNull(T obj) {
		// Returns the argument so callers can check and assign in one expression.
		if (obj == null)
			throw new IllegalArgumentException();
		return obj;
	}

	/**
	 * Verifies that state is OK.
	 * @param condition if false will throw exception
	 * @param message to use in the exception if thrown
	 * @throws IllegalStateException if condition is false
	 */
	public static void verifyState(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
