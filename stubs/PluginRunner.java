/*
 * Stand-in for the report server's part in a request: reads a report definition, creates the named
 * plugin class, calls the named method with a LogiPluginObjects10 and prints the definition that
 * the plugin set. Not part of the plugin jar.
 *
 * Usage: <definition.xml> <class> <method> [name=value ...] [-- name=value ...]
 * Plugin parameters come before "--", request parameters after it.
 */
import com.logixml.plugins.LogiPluginObjects10;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

public class PluginRunner {
    public static void main(String[] args) throws Throwable {
        String definition = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        Hashtable<String, String> pluginParameters = new Hashtable<>();
        Vector<String> names = new Vector<>();
        Vector<String> values = new Vector<>();
        boolean request = false;
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--")) {
                request = true;
                continue;
            }
            int eq = args[i].indexOf('=');
            String name = args[i].substring(0, eq);
            String value = args[i].substring(eq + 1);
            if (request) {
                names.add(name);
                values.add(value);
            } else {
                pluginParameters.put(name, value);
            }
        }
        LogiPluginObjects10 rdObjects = new LogiPluginObjects10(definition, pluginParameters, names, values);
        Object plugin = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        try {
            plugin.getClass().getMethod(args[2], LogiPluginObjects10.class).invoke(plugin, rdObjects);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        System.out.println(rdObjects.getCurrentDefinition());
    }
}
