package com.ralvalor.appserver.jmx;

import com.ralvalor.appserver.utils.StreamHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines server classes inside a web application: their bytes come from the server's own class
 * path, while everything they link to resolves through the application's class loader. A class
 * defined earlier through the same factory is the one that later classes link to.
 */
public class ApplicationObjectFactory extends ClassLoader {

    public ApplicationObjectFactory(ClassLoader appLoader) {
        super(appLoader);
    }

    public synchronized Class loadApplicationClass(String name) throws ClassNotFoundException {
        Class cls = findLoadedClass(name);
        if (cls != null) {
            return cls;
        }
        InputStream in = ApplicationObjectFactory.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            byte[] bytes = StreamHelper.readAll(in);
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        } finally {
            try { in.close(); } catch (IOException e) {}
        }
    }
}
