/*
 * Builds the request parameters a report query uses. On a first visit it takes defaults from the
 * report's DefaultRequestParams element, then overlays the values in the current request, so a
 * request value replaces a default with the same name. Parameters with special names or suffixes
 * are rewritten on the way in: dates become Unix seconds and comma lists become quoted SQL lists.
 * substituteRequestVars later puts the stored values into @Request.name~ tokens in query text, and
 * logging goes through a Logger labelled with this class's name and the element name.
 */
package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class RequestParams {

  public enum PARAM_TYPE {
                          TIMESTAMP_START,
                          TIMESTAMP_END,
                          QUOTED_TEXT
  };

  /**
   * Parameter names handled specially by exact match; these are checked before the suffixes.
   */
  public static final Hashtable<String, PARAM_TYPE> SPECIAL_PARAMS;

  static {
    SPECIAL_PARAMS = new Hashtable<String, PARAM_TYPE>();
    SPECIAL_PARAMS.put("daterangepicker_start", PARAM_TYPE.TIMESTAMP_START);
    SPECIAL_PARAMS.put("daterangepicker_end", PARAM_TYPE.TIMESTAMP_END);
  }

  /**
   * Name endings that trigger special handling; a name ending in _nts is treated as a start date
   * and so becomes midnight of that day.
   */
  public static final Hashtable<String, PARAM_TYPE> SPECIAL_SUFFIX;
  public static final String TIMESTAMP_SUFFIX = "_nts";
  public static final String QUOTED_TEXT_SUFFIX = "_nqt";

  /**
   * Parameter name to value after special handling; filled by init and read by getParam and
   * substituteRequestVars.
   */
  protected Hashtable<String, String> params;
  protected Logger logger;

  static {
    SPECIAL_SUFFIX = new Hashtable<String, PARAM_TYPE>();
    SPECIAL_SUFFIX.put(TIMESTAMP_SUFFIX, PARAM_TYPE.TIMESTAMP_START);
    SPECIAL_SUFFIX.put(QUOTED_TEXT_SUFFIX, PARAM_TYPE.QUOTED_TEXT);
  }

  public RequestParams() {
    params = new Hashtable<String, String>();
    logger = new Logger();
  }

  protected static Pattern varPattern = Pattern.compile("^@[A-Za-z0-9\\.]+~$");

  public void init(String elementName, LogiPluginObjects10 rdObjects, Document report) throws Exception{
    logger.init(this.getClass().getSimpleName(), elementName);
    // Defaults load first so that loadRequestParams, which uses put, overwrites any default with
    // the same name.
    if (isInitialSubmission(rdObjects)) {
      loadDefaultParams(elementName, rdObjects, report);
    }
    loadRequestParams(rdObjects);
  }

  /*  Turns @Var~ into the value of Var  */

  public static String expandParamValue(LogiPluginObjects10 rdObjects, String value) {
    if (value == null || value.length() == 0) {
      return value;
    }

    Matcher m = varPattern.matcher(value);
    if (m.matches()) {
      try {
        // replaceTokens resolves the token through Logi; if it throws, the value becomes empty,
        // and loadDefaultParams then falls back to the raw text.
        value = rdObjects.replaceTokens(value);
      } catch (Exception e) {
        return "";
      }
    }
    return value;
  }

  public String substituteRequestVars(String input) {
    // Every stored parameter replaces its @Request.name~ token, so a parameter named Region fills
    // @Request.Region~; tokens with no stored parameter stay in the text.
    Enumeration<String> enumKey = params.keys();
    while (enumKey.hasMoreElements()) {
      String name = enumKey.nextElement();
      String token = "@Request." + name + "~";
      String value = params.get(name);
      // escaped for a string literal; quoted text is escaped already, and timestamps are numbers
      if (!name.endsWith(QUOTED_TEXT_SUFFIX)) {
        value = escapeSqlLiteral(value);
      }
      input = input.replace(token, value);
    }
    return input;
  }

  public static String processSpecialTags(String name, String value) throws ParseException {
    // An exact name match wins over a suffix; no name can end in both suffixes, so the Hashtable's
    // unordered enumeration does not change the result.
    PARAM_TYPE type = SPECIAL_PARAMS.get(name);
    if (type == null) {
      Enumeration<String> enumKey = SPECIAL_SUFFIX.keys();
      while (enumKey.hasMoreElements()) {
        String suffix = enumKey.nextElement();
        if (name.endsWith(suffix)) {
          type = SPECIAL_SUFFIX.get(suffix);
          break;
        }

      }
    }

    // null means an ordinary parameter whose value callers keep as it is.
    if (type == null) {
      return null;
    }

    switch (type) {
    case TIMESTAMP_START:
      return Long.toString(RequestParams.dateToTimestamp(value));

    case TIMESTAMP_END:
      // Adding 86400 seconds, one day, moves the end to midnight after the chosen day, so a range
      // ending on that day includes all of it.
      return Long.toString(RequestParams.dateToTimestamp(value) + 86400);

    case QUOTED_TEXT:
      // Escaping runs before the split, so a,b becomes 'a,b' and then 'a','b', ready for an IN
      // list.
      String quoted = "'" + escapeSqlLiteral(value) + "'";
      return quoted.replace(",", "','" );

    }
    return null;
  }

  private static String escapeSqlLiteral(String value) {
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  public void loadDefaultParams(String elementName, LogiPluginObjects10 rdObjects, Document report) {
    // Only the first DefaultRequestParams element is read, and each of its attributes is one
    // parameter, named by the attribute name.
    NodeList nl = report.getElementsByTagName("DefaultRequestParams");

    if (nl == null || nl.getLength() == 0) {
      logger.logMessage(rdObjects, "defaultParams", "Report has no default parameters");
      return;
    }

    Element paramEl = (Element)nl.item(0);
    if (paramEl == null) {
      logger.logMessage(rdObjects, "defaultParams", "DefaultRequestParams has no attributes");
      return;
    }

    NamedNodeMap paramAttributes = paramEl.getAttributes();
    int numAttrs = paramAttributes.getLength();


    for (int i = 0; i < numAttrs; i += 1) {
      Attr attr = (Attr)paramAttributes.item(i);
      String attrName = attr.getNodeName();
      String attrValue = null;
      String attrValueRaw = attr.getNodeValue();
      
      if (attrValueRaw != null && attrValueRaw.length() > 0) {
        attrValue = expandParamValue(rdObjects, attrValueRaw);
      }

      // If expansion yields nothing, the raw text, token included, is kept; only an empty raw
      // attribute is skipped.
      if (attrValue == null || attrValue.length() == 0) {
        attrValue = attrValueRaw;
      }

      if (attrValue == null || attrValue.length() == 0) {
        continue;
      }

      try {
        String special = RequestParams.processSpecialTags(attrName, attrValue);
        if (special != null) {
          attrValue = special;
        }
      } catch (ParseException e) {
        // A date that fails to parse drops only that parameter; the remaining attributes still
        // load.
        logger.logMessage(rdObjects, "ERROR", "Failed to convert " + attrValue + " to timestamp for parameter " + attrName);
        continue;
      }

      if (attrValue == null || attrValue.length() == 0) {
        continue;
      }

      logger.logMessage(rdObjects, "parameter", "Adding " + attrName + "=" + attrValue);
      params.put(attrName, attrValue);
    }
  }

  public static boolean isInitialSubmission(LogiPluginObjects10 rdObjects) {
    Vector<String> requestParameterNames = rdObjects.getRequestParameterNames();
    if (requestParameterNames == null) {
      return true;
    }

    int i;

    // rdRequestForwarding or rdRnd in the request marks a follow-up request, so defaults are
    // skipped; with no parameter names at all the request counts as the first.
    i = requestParameterNames.indexOf("rdRequestForwarding");
    if (i >= 0) {
      return false;
    }

    i = requestParameterNames.indexOf("rdRnd");
    if (i >= 0) {
      return false;
    }

    return true;
  }

  public void loadRequestParams(LogiPluginObjects10 rdObjects) {
    Vector<String> requestParameterNames = rdObjects.getRequestParameterNames();
    Vector<String> requestParameterValues = rdObjects.getRequestParameterValues();

    // Names and values are read as parallel vectors by index; if either is missing nothing is
    // loaded, and empty values are skipped so they never overwrite a default.
    if (requestParameterNames == null || requestParameterValues == null) {
      return;
    }

    for (int i = 0; i < requestParameterNames.size(); i += 1) {
      String pname = requestParameterNames.get(i);
      String pvalue = requestParameterValues.get(i);

      if (pvalue == null || pvalue.length() == 0) {
        continue;
      }

      try {
        String special = RequestParams.processSpecialTags(pname, pvalue);
        if (special != null) {
          pvalue = special;
        }
        logger.logMessage(rdObjects, "reuest_param", "Got request parameter " + pname + " => " + pvalue);
      } catch (ParseException e) {
        logger.logMessage(rdObjects, "ERROR", "Failed to convert " + pvalue + " to timestamp for parameter " + pname);
        continue;
      }

      params.put(pname, pvalue);
    }
  }

  /**
   * Convert dates returned by the UI into a Unix timestamp. There is no
   * support here for the daterangepicker's time controls.
   *
   * @throws ParseException
   */
  public static long dateToTimestamp(String v) throws ParseException {

    // The UI is expected to send only a yyyy-MM-dd date; a fixed midnight time is appended before
    // parsing in the JVM's default time zone, and the milliseconds are divided by 1000 to give
    // Unix seconds.
    String format = "yyyy-MM-dd HH:mm:ss.SSS";
    SimpleDateFormat formatter = new SimpleDateFormat(format);

    /*  Add time to the user's date string to set midnight */

    String value = v + " 00:00:00.000";
    Date date = formatter.parse(value);

    long l = date.getTime();

    /* Divide by 1000 to convert milliseconds to seconds */

    l = l / 1000L;
    return l;
  }

  public String getParam(String name) {
    // Returns null for a name that was never loaded or was skipped.
    return params.get(name);
  }

}
