/*
 * Lists classes without a fixed index. Spring's resource resolver finds every .class resource
 * under the package folder, Spring's metadata reader gets each class name from its bytes, and each
 * class is then loaded by that name with the same class loader.
 */
package com.beldevex.platform.shared.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;

public class ClassUtils {

    private static final Logger _log = LoggerFactory.getLogger(ClassUtils.class);

    /**
     * The classes of a package and its sub-packages found on the class path (folders and jars).
     * A class that cannot be loaded is logged and left out.
     */
    public static Collection<Class<?>> getClasses(String packageName) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Prefers the thread's context loader and falls back to this class's own loader when the
        // thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassUtils.class.getClassLoader();
        }
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
        MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
        String pattern = "classpath*:" + packageName.replace('.', '/') + "/**/*.class";
        try {
            for (Resource resource : resolver.getResources(pattern)) {
                String className = readers.getMetadataReader(resource).getClassMetadata().getClassName();
                try {
                    // false keeps static initializers from running while scanning.
                    classes.add(Class.forName(className, false, loader));
                } catch (Throwable e) {
                    _log.warn("Cannot load class " + className + ": " + e);
                }
            }
        } catch (IOException e) {
            // A listing failure is logged, and the classes gathered so far, possibly none, are
            // still returned.
            _log.error("Cannot list the classes of package " + packageName, e);
        }
        return classes;
    }
}
