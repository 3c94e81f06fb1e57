/*
 * Stand-in for Cocoon's ParanoidClassLoader (not served by any registry): a URLClassLoader that
 * looks in its own URLs before it asks the parent.
 */
package org.apache.cocoon.servlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

public class ParanoidClassLoader extends URLClassLoader {

    public ParanoidClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if (c == null) {
            try {
                c = findClass(name);
            } catch (ClassNotFoundException e) {
                return super.loadClass(name, resolve);
            }
        }
        if (resolve)
            resolveClass(c);
        return c;
    }

    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    public Enumeration getResources(String name) throws IOException {
        Vector all = new Vector(Collections.list(findResources(name)));
        if (getParent() != null)
            all.addAll(Collections.list(getParent().getResources(name)));
        return all.elements();
    }
}
