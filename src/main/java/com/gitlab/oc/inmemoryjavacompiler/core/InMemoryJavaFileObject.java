package com.gitlab.oc.inmemoryjavacompiler.core;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A java source held in a String
 */
public final class InMemoryJavaFileObject extends SimpleJavaFileObject {

    /**
     * name of the class the source declares, such as a.b.C
     */
    private final String className;

    /**
     * the java source code
     */
    private final String sourceCode;

    public InMemoryJavaFileObject(final String className, final String sourceCode) {
        // javac accepts a public class only in a file named after it
        super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
        this.className = className;
        this.sourceCode = sourceCode;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
        // The source is already characters, so ignoreEncodingErrors has no effect.
        return sourceCode;
    }
}
