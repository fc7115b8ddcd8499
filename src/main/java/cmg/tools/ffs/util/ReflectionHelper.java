package cmg.tools.ffs.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {

	/**
	 * Instantiate the class without specifying arguments for constructor.
	 * 
	 * @param className
	 * @return
	 * @throws ReflectionHelperException
	 */
	public static <T> T instantiate(String className) throws ReflectionHelperException {
		// Null types and arguments act as empty arrays, so the public no-argument constructor is
		// used.
		return instantiate(className, null, null);
	}
	
	/**
	 * General function to instantiate a class with arguments
	 * @param className fully qualified class name
	 * @param arguments may be null
	 * @param params may be null if arguments are not null. Then the classes are determined through the arguments
	 * @return
	 * @throws ReflectionHelperException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T instantiate(String className, Object[] arguments, Class<?>[] params) throws ReflectionHelperException {
		Class<?> myClass;
		try {
			myClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ReflectionHelperException("Can't load class '" + className + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Class<?>[] parameterTypes;
		
		// Types come from the runtime classes of the arguments, so they must match exactly. An
		// Integer argument will not find a constructor declared with int or Number, and a null
		// argument throws NullPointerException. Pass params in those cases.
		if( params == null && arguments != null ) {
			parameterTypes = new Class<?>[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				parameterTypes[i] = arguments[i].getClass();
			}
		}
		else {
			parameterTypes = params;
		}
		
		Constructor<?> ct;
		try {
			// Finds public constructors only.
			ct = myClass.getConstructor(parameterTypes);
		} catch (SecurityException e) {
			throw new ReflectionHelperException("Security exception.", e); //$NON-NLS-1$
		} catch (NoSuchMethodException e) {
			throw new ReflectionHelperException("Constructor not found.", e); //$NON-NLS-1$
		}

		try {
			// The cast is unchecked. A wrong T surfaces as a ClassCastException at the caller.
			return (T) ct.newInstance(arguments);
		} catch (IllegalArgumentException e) {
			throw new ReflectionHelperException("Illegal arguments.", e); //$NON-NLS-1$
		} catch (InstantiationException e) {
			throw new ReflectionHelperException("Instantiation exception.", e); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			throw new ReflectionHelperException("Illegal access.", e); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			// The exception thrown by the constructor itself is the cause of e.
			throw new ReflectionHelperException("Invocation target exception.", e); //$NON-NLS-1$
		}
	}

	/**
	 * Execute a static method.
	 * 
	 * @param className
	 *            fully qualified class name
	 * @param methodName
	 *            method name to call
	 * @param arguments
	 *            arguments for the method
	 * @return returned value from method
	 * @throws ReflectionHelperException
	 */
	public static Object executeStaticMethod(String className, String methodName, Object[] arguments)
			throws ReflectionHelperException {
		return executeMethod(className, methodName, null, arguments);
	}

	/**
	 * 
	 * @param className
	 *            fully qualified class name
	 * @param methodName
	 *            method name to call
	 * @param instance
	 *            instance to make the call on. If null a static call is assumed.
	 * @param arguments
	 *            arguments for the method
	 * @return returned value from method
	 * @throws ReflectionHelperException
	 */
	@SuppressWarnings("unchecked")
	public static Object executeMethod(String className, String methodName, Object instance, Object[] arguments)
			throws ReflectionHelperException {
		Class<Object> myClass;
		try {
			myClass = (Class<Object>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ReflectionHelperException("Can't load class '" + className + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return executeMethod(methodName, instance, arguments, myClass);
	}

	/**
	 * Execute method on instance.
	 * 
	 * @param methodName
	 *            method name to call
	 * @param instance
	 *            must not be null.
	 * @param arguments
	 *            arguments for the method
	 * @return returned value from method
	 * @throws ReflectionHelperException
	 */
	public static Object executeMethod(String methodName, Object instance, Object... arguments) {
		// instance must not be null, since its class is the one searched.
		return executeMethod(methodName, instance, arguments, instance.getClass());
	}

	/**
	 * Execute method found on the given class.
	 * 
	 * @param methodName
	 * @param instance
	 *            may be null
	 * @param arguments
	 *            may be null
	 * @return returned value from method
	 * @param targetClass
	 *            class to search method. Mandatory if instance is null
	 * @throws ReflectionHelperException
	 */
	public static Object executeMethod(String methodName, Object instance, Object[] arguments,
			Class<? extends Object> targetClass) {
		// Same exact-type rule as instantiate. Null arguments select the method with no
		// parameters.
		Class[] parameterTypes = null;
		if (arguments != null) {
			parameterTypes = new Class[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				parameterTypes[i] = arguments[i].getClass();
			}
		}

		Method myMethod;
		try {
			// Finds public methods only, including inherited ones.
			myMethod = targetClass.getMethod(methodName, parameterTypes);
		} catch (SecurityException e) {
			throw new ReflectionHelperException("Security exception.", e); //$NON-NLS-1$
		} catch (NoSuchMethodException e) {
			throw new ReflectionHelperException("No such method '" + methodName + ".", e); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			// instance is ignored for static methods. For an instance method a null instance
			// throws NullPointerException, which is not wrapped.
			return myMethod.invoke(instance, arguments);
		} catch (IllegalArgumentException e) {
			throw new ReflectionHelperException("Illegal arguments.", e); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			throw new ReflectionHelperException("Illegal access.", e); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			throw new ReflectionHelperException("Invocation.", e); //$NON-NLS-1$
		}
	}

}
