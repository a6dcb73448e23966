/*
 * Compiles in-memory sources with the system compiler through InMemoryJavaFileManager. It then
 * defines the resulting bytes straight from the shared file system in a fresh class loader and
 * calls get() on an instance of the result. The file system singleton keeps its entries from one
 * test to the next, so each test uses its own package to avoid name clashes. JUnit makes a new
 * instance for each test, so the diagnostics seen are only those of that test.
 */
package com.gitlab.oc.inmemoryjavacompiler.core;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.function.Supplier;

import javax.tools.*;

import org.junit.Test;

public class InMemoryJavaFileManagerTest {

    private static final InMemoryJavaFileSystem fileSystem = InMemoryJavaFileSystem.getInstance();

    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

    /**
     * Null options leave the compiler defaults, and null classes means no annotation processing.
     * call() returns true only when compilation ends without errors.
     */
    private boolean compile(final List<String> options, final JavaFileObject... units) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        return compiler.getTask(null, new InMemoryJavaFileManager(compiler.getStandardFileManager(null, null, null)),
                diagnostics, options, null, Arrays.asList(units)).call();
    }

    /**
     * The file object is named pkg.name, matching the public class the source declares, as javac
     * requires.
     */
    private static InMemoryJavaFileObject unit(final String pkg, final String name, final String value) {
        return new InMemoryJavaFileObject(pkg + "." + name, "package " + pkg + "; public class " + name
                + " implements java.util.function.Supplier<Object> { public Object get() { return " + value + "; } }");
    }

    // loads the class and those it uses from the file system alone, and runs it
    private static Object run(final String className) throws Exception {
        // findClass runs only after the parent loader fails. Because these classes exist only in
        // memory, they are defined from stored bytes. Classes they reference, such as Other or
        // Lib, resolve through this same loader and so also come from memory.
        ClassLoader loader = new ClassLoader() {
            @Override
            protected Class<?> findClass(final String name) {
                try {
                    byte[] bytes = fileSystem.getInMemoryJavaClass(name).openInputStream().readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        // The implicit public no-arg constructor of the generated public class is what
        // getDeclaredConstructor finds.
        return ((Supplier<?>) loader.loadClass(className).getDeclaredConstructor().newInstance()).get();
    }

    @Test
    public void compilesSourcesWithAnonymousClassIntoMemory() throws Exception {
        assertTrue(compile(null, unit("anon", "Main", "new Object() { public String toString() { return \"x\" + new Other().get(); } }"),
                unit("anon", "Other", "1")));
        // javac names the anonymous class in Main Main$1 and stores it as its own entry.
        assertTrue(fileSystem.containsInMemoryJavaClass("anon.Main$1"));
        assertEquals("x1", run("anon.Main").toString());
    }

    @Test
    public void laterTaskUsesClassCompiledEarlier() throws Exception {
        assertTrue(compile(null, unit("later", "Lib", "\"lib\"")));
        // Lib was given only to the earlier task, so this compile succeeds only if it finds the
        // stored class.
        assertTrue(compile(null, unit("later", "Use", "new Lib().get()")));
        assertEquals("lib", run("later.Use"));
    }

    @Test
    public void compilesSourceHeldInFileSystemOnSourcePath() throws Exception {
        fileSystem.putInMemoryJavaFile(unit("path.dep", "Dep", "\"dep\""));
        // Dep is never passed as a unit. It exists only as a source in the file system, and an
        // empty -sourcepath is set.
        assertTrue(compile(Arrays.asList("-sourcepath", ""), unit("path", "Use", "new path.dep.Dep().get()")));
        assertEquals("dep", run("path.Use"));
    }

    @Test
    public void recompileReplacesBytesInSameEntry() throws Exception {
        assertTrue(compile(null, unit("r", "Val", "1")));
        InMemoryJavaClassObject first = fileSystem.getInMemoryJavaClass("r.Val");
        assertTrue(compile(null, unit("r", "Val", "2")));
        // The same entry object is kept and its bytes are replaced, and a new loader then sees the
        // value 2.
        assertSame(first, fileSystem.getInMemoryJavaClass("r.Val"));
        assertEquals(2, run("r.Val"));
    }

    @Test
    public void compileErrorFailsWithDiagnostic() {
        // The unknown identifier makes call() return false and records an ERROR diagnostic.
        assertFalse(compile(null, unit("e", "Bad", "undefined")));
        assertEquals(Diagnostic.Kind.ERROR, diagnostics.getDiagnostics().get(0).getKind());
    }
}
