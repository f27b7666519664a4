/*
 * Stand-in for the report server's plugin object: only the members that the plugins call. It is
 * compiled for the plugins, the tests and PluginRunner, and left out of the plugin jar; in
 * production the report server supplies the real class.
 */
package com.logixml.plugins;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class LogiPluginObjects10 {
    protected String currentDefinition;
    protected Hashtable<String, String> pluginParameters;
    protected Vector<String> requestParameterNames;
    protected Vector<String> requestParameterValues;

    public LogiPluginObjects10(String definition, Hashtable<String, String> pluginParameters,
                               Vector<String> requestParameterNames, Vector<String> requestParameterValues) {
        this.currentDefinition = definition;
        this.pluginParameters = pluginParameters;
        this.requestParameterNames = requestParameterNames;
        this.requestParameterValues = requestParameterValues;
    }

    public String getCurrentDefinition() {
        return currentDefinition;
    }

    public void setCurrentDefinition(String definition) {
        currentDefinition = definition;
    }

    public void addDebugMessage(String source, String programObject, String message) {
        System.err.println(source + " " + programObject + " " + message);
    }

    public Hashtable<String, String> getPluginParameters() {
        return pluginParameters;
    }

    public Vector<String> getRequestParameterNames() {
        return requestParameterNames;
    }

    public Vector<String> getRequestParameterValues() {
        return requestParameterValues;
    }

    /** Expands @Request.name~ from the request parameters and @Date.Today~ to yyyy-MM-dd. */
    public String replaceTokens(String text) {
        for (int i = 0; i < requestParameterNames.size(); i++) {
            text = text.replace("@Request." + requestParameterNames.get(i) + "~", requestParameterValues.get(i));
        }
        return text.replace("@Date.Today~", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }
}
