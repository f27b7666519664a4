/*
 * Builds a Mockito mock of LogiPluginObjects10 that stands in for the report server. It serves a
 * definition read from disk, the given plugin and request parameters, and token replacements, and
 * it prints debug messages to standard out. getDefinitionSet then reads back what the code under
 * test stored with setCurrentDefinition, so it must be called after that code runs.
 */
package com.aldania.logi.tests;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.logixml.plugins.LogiPluginObjects10;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class TestUtils {

    public static LogiPluginObjects10 getRdObjects(String file, Hashtable<String,String> pluginParams,
                                                   Hashtable<String,String> requestParams,
                                                   Hashtable<String,String> tokens) throws Exception {
        String definition;
        // The whole file is read into one string with IOUtils' single-argument toString, which
        // decodes with the platform default charset.
        try (FileInputStream input = new FileInputStream(file)) {
            definition = IOUtils.toString(input);
        }
        LogiPluginObjects10 rdObjects = mock(LogiPluginObjects10.class);
        when(rdObjects.getCurrentDefinition()).thenReturn(definition);

        // Debug output goes to the console as the three arguments separated by spaces, and the
        // call returns nothing.
        doAnswer(new Answer() {
            public Object answer(InvocationOnMock invocation) {
                Object[] args = invocation.getArguments();
                System.out.println(args[0] + " " + args[1] + " " + args[2]);
                return null;

            }}).when(rdObjects).addDebugMessage(anyString(), anyString(), anyString());
        // With null plugin parameters, getPluginParameters is left unstubbed and returns Mockito's
        // default.
        if(pluginParams != null) {
            when(rdObjects.getPluginParameters()).thenReturn(pluginParams);
        }

        // Names and values are filled in the same enumeration pass, so index i in one vector
        // matches index i in the other; Hashtable enumeration order is not insertion order.
        Vector<String> paramNames = new Vector<>();
        Vector<String> paramValues = new Vector<>();

        if(requestParams != null) {
            Enumeration<String> enumKey = requestParams.keys();
            while (enumKey.hasMoreElements()) {
                String param = enumKey.nextElement();
                paramNames.add(param);
                paramValues.add(requestParams.get(param));
            }
            when(rdObjects.getRequestParameterNames()).thenReturn(paramNames);
            when(rdObjects.getRequestParameterValues()).thenReturn(paramValues);
        }

        //stub replaceTokens so each given token resolves to its value
        if(tokens != null) {
            Enumeration<String> enumKey = tokens.keys();
            while (enumKey.hasMoreElements()) {
                String param = enumKey.nextElement();

                // Stubbing is per exact string, so replaceTokens answers only calls whose argument
                // equals a given key.
                when(rdObjects.replaceTokens(param)).thenReturn(tokens.get(param));
            }
        }

        //default the today token to the current date
        if(tokens == null || tokens.get("@Date.Today~") == null) {
            // The date is formatted as yyyy-MM-dd in the default time zone; if the caller supplies
            // its own @Date.Today~ entry, this step is skipped and the value stubbed above stays.
            String today  = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            when(rdObjects.replaceTokens("@Date.Today~")).thenReturn(today);
        }

        return rdObjects;
    }

    /** The definition that the plugin last handed back to the server. */
    public static String getDefinitionSet(LogiPluginObjects10 rdObjects) {
        ArgumentCaptor<String> definition = ArgumentCaptor.forClass(String.class);
        // atLeastOnce fails the test if setCurrentDefinition was never called, and getValue
        // returns the argument of the last call.
        verify(rdObjects, atLeastOnce()).setCurrentDefinition(definition.capture());
        return definition.getValue();
    }
}
