/*
 * Creates objects and calls methods by reflection, wrapping failures inside its try blocks in a
 * RuntimeException that carries the cause. Overloads that take a class name resolve it with
 * Class.forName and delegate to the Class-based versions. Overloads without explicit type arrays
 * derive the types from the arguments and delegate to the typed versions. Method calls end in the
 * five-argument invokeMethod, which looks only at methods declared directly on the given class.
 */
package com.evbeno.jira.plugin.emailissue.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ObjectFactory {

	public static Object newInstance(String className, Object[] constructorArgs) {
		try {
			Class clazz = Class.forName(className);
			return newInstance(clazz, constructorArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object newInstance(String className) {
		try {
			return Class.forName(className).newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object newInstance(Class clazz) {
		try {
			return clazz.newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	
	public static Object newInstance(String className, Class[] argTypes, Object[] constructorArgs) {
		try {
			Class clazz = Class.forName(className);
			return newInstance(clazz, argTypes, constructorArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object newInstance(Class clazz, Class[] argumentTypes, Object[] constructorArgs) {
		try {
			Constructor constr = clazz.getConstructor(argumentTypes);
			return constr.newInstance(constructorArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Types come from each argument's getClass(), so an int parameter is sought as Integer and
	 * does not match. A null argument throws NullPointerException here without wrapping, and an
	 * empty array selects the public no-argument constructor.
	 */
	public static Object newInstance(Class clazz, Object[] constructorArgs) {
		Class[] argumentTypes = new Class[constructorArgs.length];
		for (int i=0; i<argumentTypes.length; i++)
			argumentTypes[i] = constructorArgs[i].getClass();
		return newInstance(clazz, argumentTypes, constructorArgs);
	}
	
	public static Object invokeMethod(Object instance, String methodName, Object[] methodArgs) {
		try {
			return invokeMethod(instance, instance.getClass(), methodName, methodArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The Class object is passed as the instance; Method.invoke ignores the instance for static
	 * methods.
	 */
	public static Object invokeStaticMethod(Class clazz, String methodName, Object[] methodArgs) {
		try {
			return invokeMethod(clazz, clazz, methodName, methodArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invokeStaticMethod(Class clazz, String methodName, Class[] argTypes, Object[] methodArgs) {
		try {
			return invokeMethod(clazz, clazz, methodName, argTypes, methodArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invokeMethod(Object instance, Class clazz, String methodName, Class[] argumentTypes, Object[] methodArgs) {
		try {
			// getDeclaredMethod skips inherited methods but finds private ones, which are made
			// accessible before the call.
			Method method = clazz.getDeclaredMethod(methodName, argumentTypes);
			if (method == null) throw new RuntimeException("Method not found: " + methodName);
			if (!Modifier.isPublic(method.getModifiers())) {
				method.setAccessible(true);
			}
			return method.invoke(instance, methodArgs);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns false when clazz itself declares no method with exactly these parameter types; an
	 * inherited method is not seen.
	 */
	public static boolean hasMethod(Class clazz, String methodName, Class[] argumentTypes) {
		try {
			Method method = clazz.getDeclaredMethod(methodName, argumentTypes);
			return method != null;
		}
		catch (NoSuchMethodException e) {
			return false;
		}
	}
	
	public static Object invokeIfExists(Object instance, Class clazz, String methodName, Class[] argumentTypes, Object[] methodArgs) {
		if (hasMethod(clazz, methodName, argumentTypes)) {
			return invokeMethod(instance, clazz, methodName, argumentTypes, methodArgs);
		} else {
			return null;
		}
	}
	
	public static Object invokeMethod(Object instance, Class clazz, String methodName, Object[] methodArgs) {
		Class[] argumentTypes = new Class[methodArgs.length];
		for (int i=0; i<argumentTypes.length; i++)
			argumentTypes[i] = methodArgs[i].getClass();
		return invokeMethod(instance, clazz, methodName, argumentTypes, methodArgs);
	}
	
}
