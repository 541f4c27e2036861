// Stand-in for Java 8's system class loader, which was a URLClassLoader: started with
// -Djava.system.class.loader=Java8SystemClassLoader --add-opens java.base/java.net=ALL-UNNAMED,
// it defines the classes of java.class.path itself, so they see the jars that classLoaderJDBC adds.

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class Java8SystemClassLoader extends URLClassLoader {

    public Java8SystemClassLoader(ClassLoader parent) throws MalformedURLException {
        super(new URL[0], ClassLoader.getPlatformClassLoader());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            addURL(new File(entry).toURI().toURL());
        }
    }
}
