/*
 * Stand-in for dexmaker's ProxyBuilder (com.linkedin.dexmaker), which generates Dalvik code at run
 * time and so cannot run on the JVM that hosts Robolectric. Same name, so this test class, ahead of
 * the dexmaker jar on the test classpath, is the one loaded under the host. Only the members
 * PdfPrint calls: build() gives a subclass of the given class, generated with Byte Buddy, whose
 * listed methods go to the handler; the others keep the superclass's code.
 */
package com.android.dx.stock;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ProxyBuilder<T> {

    private final Class<T> classe;
    private Method[] metodos = new Method[0];
    private InvocationHandler handler;

    private ProxyBuilder(Class<T> classe) {
        this.classe = classe;
    }

    public static <T> ProxyBuilder<T> forClass(Class<T> classe) {
        return new ProxyBuilder<>(classe);
    }

    /** Dexmaker shares the class loader here; the JVM subclass always gets its own loader. */
    public ProxyBuilder<T> markTrusted() {
        return this;
    }

    public ProxyBuilder<T> onlyMethods(Method[] metodos) {
        this.metodos = metodos;
        return this;
    }

    public ProxyBuilder<T> handler(InvocationHandler handler) {
        this.handler = handler;
        return this;
    }

    /** An instance of the generated subclass, made with its no-argument constructor. */
    public T build() throws IOException {
        try {
            return new ByteBuddy().subclass(classe)
                    .method(ElementMatchers.anyOf(metodos)).intercept(InvocationHandlerAdapter.of(handler))
                    .make().load(classe.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                    .getLoaded().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
