/*
 * Prints Java-style declarations for the public methods of a class named on the command line,
 * loaded by reflection. process turns each method from getMethods into a signature string through
 * processMethod, which drops some methods by modifier, writes simple type names and records
 * imports as a side effect of removePackage. The imports are printed first and then the
 * signatures, so both lists must be complete before printing.
 */
package org.obraria.dump.misc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Mimic {
	private String className = null;
	private String outputName = null;
	private Class theClass = null;
	private ArrayList imports = new ArrayList();
	private ArrayList methods = new ArrayList();
	private ArrayList fields = new ArrayList();
	
	public static void main(String[] args) {
		if (args.length != 2) {
			// Exactly two arguments are required; any other count exits with status -1.
			System.out.println(" Useage: java Mimic className outputFileName ");
			System.exit(-1);
		}
		
		Mimic mimic = new Mimic(args[0], args[1]);
		mimic.process();
	}

	public Mimic(String className, String outputName) {
		this.className = className;
		this.outputName = outputName;
		
		try {
			// The class must be loadable by name from the classpath; otherwise the program exits
			// with status -1.
			theClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			System.out.println("ClassNotFoundException for : " + className);
			System.exit(-1);
		}
	}
	
	void process() {
		Method[] m = theClass.getMethods();
		
		for (int i = 0; i < m.length; i++) {
			String methodSignature = processMethod(m[i]);
			if (methodSignature != null) {
				methods.add(methodSignature);
			}
		}
		
		Iterator i = methods.iterator();
		while (i.hasNext()) {
			String field = processField((String)i.next());
			if (field != null) {
				fields.add(field);
			}
		}
		
		System.out.println("*** Imports ***");
		i = imports.iterator();
		while (i.hasNext()) {
			System.out.println(i.next());
		}
		
		System.out.println("*** Methods ***");
		i = methods.iterator();
		while (i.hasNext()) {
			System.out.println(i.next());
		}
}
	
	/**
	 * Returns null for final, interface, native, private or strictfp methods. Otherwise it builds
	 * a string such as "public static int max( int int0, int int1 ) throws
	 * IOException,SQLException", with spaces inside the parentheses and no space after the commas
	 * between exceptions.
	 */
	private String processMethod(Method rawMethod) {
		StringBuffer theMethodSignature = new StringBuffer();
		
		int modifier = rawMethod.getModifiers();
		boolean done = false;
		int fsmCase = 0;
		// The states run from 0 to 9 and then reach the default state, which ends the loop; states
		// 0 and 1 both check final, and protected methods are written as public.
		while (!done) {
			switch (fsmCase) {
				case 0:
				case 1: {
					if (Modifier.isFinal(modifier)) {
						return null;
					}
					fsmCase++;
				} break;
				case 2: {
					if (Modifier.isInterface(modifier)) {
						return null;
					}
					fsmCase++;
				} break;
				case 3: {
					if (Modifier.isNative(modifier)) {
						return null;
					}
					fsmCase++;
				} break;
				case 4: {
					if (Modifier.isPrivate(modifier)) {
						return null;
					}
					fsmCase++;
				} break;
				case 5: {
					if (Modifier.isProtected(modifier)) {
						theMethodSignature.append("public ");
					}
					fsmCase++;
				} break;
				case 6: {
					if (Modifier.isPublic(modifier)) {
						theMethodSignature.append("public ");
					}
					fsmCase++;
				} break;
				case 7: {
					if (Modifier.isStatic(modifier)) {
						theMethodSignature.append("static ");
					}
					fsmCase++;
				} break;
				case 8: {
					if (Modifier.isStrict(modifier)) {
						return null;
					}
					fsmCase++;
				} break;
				case 9: {
					if (Modifier.isSynchronized(modifier)) {
						theMethodSignature.append("synchronized ");
					}
					fsmCase++;
				} break;
				default: {
					done = true;
				} break;
			}
		}
		

		// Primitive types contain no dot, so they pass through without adding an import.
		theMethodSignature.append(removePackage(rawMethod.getReturnType().getTypeName()) + " ");
		
		theMethodSignature.append(rawMethod.getName());
		theMethodSignature.append("(");
		
		Class[] arguments = rawMethod.getParameterTypes();
		HashMap argVars = new HashMap();
		for (int i = 0; i < arguments.length; i++) {
			if (i != 0) {
				theMethodSignature.append(",");
			}
			
			String argType = removePackage(arguments[i].getTypeName());

			// Parameters are named by type plus a per-type counter; (int, int, String) gives int0,
			// int1, String0. An array is named by its element type: (int[], int) gives int0, int1.
			String argName = argType.replace("[]", "");
			Integer argCnt = (Integer)argVars.get(argName);
			if (argCnt == null) {
				argCnt = new Integer(0);
			} else {
				argCnt = new Integer(argCnt.intValue() + 1);
			}
			argVars.put(argName, argCnt);
			
			theMethodSignature.append(" " + argType + " " + argName + argCnt);
		}
		theMethodSignature.append(" )");
		
		Class[] exceptions = rawMethod.getExceptionTypes();
		if (exceptions.length > 0) {
			theMethodSignature.append(" throws ");
		}
		for (int i = 0; i < exceptions.length; i++) {
			if (i != 0) {
				theMethodSignature.append(",");
			}
			
			theMethodSignature.append(removePackage(exceptions[i].getName()));
		}

		return theMethodSignature.toString();
	}
	
	private String processField(String rawField) {
		return null;
	}
	
	/**
	 * Strips everything up to the last dot and records each qualified name outside the package
	 * java.lang once as an import, an array by its element type. Nested classes keep their
	 * Outer$Inner form.
	 */
	private String removePackage(String fullClassName) {
		String classNameOnly = fullClassName;
		String importName = fullClassName.replace("[]", "");
		
		int i = fullClassName.lastIndexOf(".");
		if (i >= 0) {
			classNameOnly = fullClassName.substring(i + 1);
			// The whole package prefix is compared, so java.lang.String is not imported while
			// java.lang.reflect.Method is.
			if (!importName.substring(0, i).equals("java.lang") && !imports.contains(importName)) {
				imports.add(importName);
			}
		}
		
		return classNameOnly;
	}
}
