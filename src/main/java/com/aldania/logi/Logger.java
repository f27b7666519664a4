/*
 * Sends debug messages to Logi labelled pluginName:elementName; init must be called first, or the
 * label reads null:null.
 */
package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

public class Logger {
    protected String pluginName;
    protected String elementName;

    public void init(String pluginName, String elementName) {
        this.pluginName = pluginName;
        this.elementName = elementName;
    }

    public void logMessage(LogiPluginObjects10 rdObjects, String programObject, String message) {
        rdObjects.addDebugMessage(pluginName + ":" + elementName, programObject, message);
    }

}
