/*
 * Holds compiled class objects and Java sources in two concurrent maps keyed by class name, behind
 * one static instance so entries outlive any single compilation task. A put replaces any entry
 * with the same name, and a lookup of an unknown name returns null. Both list methods share one
 * filter that appends to a list the caller supplies, keeping entries by package, optionally with
 * subpackages. Listing order follows map iteration, not insertion order.
 */
package com.gitlab.oc.inmemoryjavacompiler.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.tools.JavaFileObject;

/**
 * Compiled classes and java sources held in memory by class name, shared by every InMemoryJavaFileManager
 */
public final class InMemoryJavaFileSystem {

    /**
     * the single instance, so classes compiled by one task are there for the next
     */
    private static final InMemoryJavaFileSystem instance = new InMemoryJavaFileSystem();

    /**
     * compiled classes by class name
     */
    private final Map<String, InMemoryJavaClassObject> inMemoryJavaClasses = new ConcurrentHashMap<>();

    /**
     * java sources by class name
     */
    private final Map<String, InMemoryJavaFileObject> inMemoryJavaFiles = new ConcurrentHashMap<>();

    private InMemoryJavaFileSystem() {
    }

    public static InMemoryJavaFileSystem getInstance() {
        return instance;
    }

    public boolean containsInMemoryJavaClass(final String className) {
        return inMemoryJavaClasses.containsKey(className);
    }

    public InMemoryJavaClassObject getInMemoryJavaClass(final String className) {
        return inMemoryJavaClasses.get(className);
    }

    public void putInMemoryJavaClass(final InMemoryJavaClassObject inMemoryJavaClassObject) {
        inMemoryJavaClasses.put(inMemoryJavaClassObject.getClassName(), inMemoryJavaClassObject);
    }

    public void putInMemoryJavaFile(final InMemoryJavaFileObject inMemoryJavaFileObject) {
        inMemoryJavaFiles.put(inMemoryJavaFileObject.getClassName(), inMemoryJavaFileObject);
    }

    public void listInMemoryJavaClasses(final List<JavaFileObject> javaFileObjects, final String packageName, final boolean recurse) {
        list(inMemoryJavaClasses, javaFileObjects, packageName, recurse);
    }

    public void listInMemoryJavaFiles(final List<JavaFileObject> javaFileObjects, final String packageName, final boolean recurse) {
        list(inMemoryJavaFiles, javaFileObjects, packageName, recurse);
    }

    private static void list(final Map<String, ? extends JavaFileObject> byClassName, final List<JavaFileObject> javaFileObjects,
            final String packageName, final boolean recurse) {
        // The forEach of ConcurrentHashMap is weakly consistent, so puts made while listing do not
        // throw and may or may not be seen.
        byClassName.forEach((className, javaFileObject) -> {
            // the package of a.b.C$1 is a.b
            String classPackage = className.substring(0, Math.max(className.lastIndexOf('.'), 0));
            // && binds tighter than ||. With packageName "a" and recurse set, a.b.C (package a.b)
            // matches through the "a." prefix, but without recurse only package "a" itself
            // matches. The appended dot keeps "a.b" from matching package "a.bc". A name with no
            // dot gives lastIndexOf -1, clamped to 0, so its package is "", and an empty
            // packageName with recurse matches everything.
            if (classPackage.equals(packageName) || recurse && (packageName.isEmpty() || classPackage.startsWith(packageName + "."))) {
                javaFileObjects.add(javaFileObject);
            }
        });
    }
}
