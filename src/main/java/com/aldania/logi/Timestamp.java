package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.TransformerConfigurationException;

/**
 * Plugin entry that walks the plugin parameters for date-to-timestamp handling. init only sets up
 * the logger under convert_dates.
 */
public class Timestamp {

	// The logger helps spew stuff into server log
	protected Logger logger = new Logger();

	// Extracts parameters
	protected RequestParams params  = new RequestParams();

	// ----------------------------------------------------------------------------------------------------------
	// Init
	// ----------------------------------------------------------------------------------------------------------
	protected void init(LogiPluginObjects10 rdObjects) {
		logger.init(getClass().getSimpleName(),"convert_dates");
	}

	// ----------------------------------------------------------------------------------------------------------
	// Converts date selections to timestamps
	// ----------------------------------------------------------------------------------------------------------
	public void convertDatesToTimestamps(LogiPluginObjects10 rdObjects) throws TransformerConfigurationException, Exception{
		// Init
		init(rdObjects);

		// Dump today's date token value
		try{
			// Only logs the expanded token. A failure is logged as a warning and processing
			// continues.
			String today = rdObjects.replaceTokens("@Date.Today~");
			logger.logMessage(rdObjects,"WARNING","Today's date is " + today);
		}catch(Exception ex){
			logger.logMessage(rdObjects,"WARNING","replaceTokens "+ ex.getMessage());
		}

		// Get plugin parameters
		@SuppressWarnings("rawtypes")
		Hashtable params = rdObjects.getPluginParameters();
		// A missing parameter table ends the call with a warning, not an error.
		if (params == null){
			logger.logMessage(rdObjects,"WARNING","No parameters found in plugin configuration. Nothing to do");
			return;
		}

		// Prep the enumeration of parameter names
		@SuppressWarnings("rawtypes")
		Enumeration e = params.keys();

		// Enumerate the parameters
		while ( e.hasMoreElements()){
			// Get the parameter name
			String paramName = (String)e.nextElement();

			String paramValue = (String)params.get(paramName);

			// Debug
			logger.logMessage(rdObjects,"parameter",paramName+":"+paramValue);

			// Convert paramValue if it's non-null
			if ( (paramValue != null) && (paramValue.length()>0) ){
				logger.logMessage(rdObjects,"timestamp",paramName+":"+RequestParams.dateToTimestamp(paramValue));
			}
		}
	}
}
