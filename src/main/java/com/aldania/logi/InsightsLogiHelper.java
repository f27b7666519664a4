/*
 * Loads a Logi report definition into a DOM and gives plugins helpers to work on it: finding data
 * layers by ID, moving nodes, reading request parameters, turning parameter values and comparison
 * codes into SQL fragments, and logging. init, or testInit in tests, must run before the instance
 * methods, because it parses the definition into xmlDefinition and settles dataElementName. Only
 * init creates the XPath that moveNode uses. The static helpers work on their arguments alone and
 * share no state with the instance.
 */
package com.aldania.logi;

import com.logixml.plugins.LogiPluginObjects10;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *         DataElementName=DL_Foo -- Optional plugin parameter
 */
public class InsightsLogiHelper {

  /**
   * Parsed report definition; null until init or testInit runs, and moveNode edits it in place.
   */
  protected Document xmlDefinition;
  protected XPath xPath;
  /**
   * The data layer this plugin works on, taken from the DataElementName plugin parameter or picked
   * by init; also the second half of the debug message label.
   */
  protected String dataElementName;
  protected String pluginName;

  /**
   * Parse the current report definition into a DOM document.
   */
  public static Document getDocument(LogiPluginObjects10 rdObjects) throws IOException, ParserConfigurationException,
          SAXException {

    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    // External general and parameter entities are switched off, so entity declarations in the
    // definition are not resolved from outside resources.
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    // The definition arrives as a String; encoding it as UTF-8 bytes lets the parser read it as a
    // stream.
    byte[] b = rdObjects.getCurrentDefinition().getBytes("UTF-8");
    ByteArrayInputStream input = new ByteArrayInputStream(b);
    return docBuilder.parse(input);
  }

  /**
   * Return the first descendant element of el with the given tag, or null.
   */
  public static Element getFirstChildByTag(Element el, String tag) {

    // getElementsByTagName searches all descendants in document order, so the element returned may
    // be a grandchild rather than a direct child.
    NodeList nl = el.getElementsByTagName(tag);
    if (nl != null) {
      if (nl.getLength() > 0) {
        return (Element)nl.item(0);
      }
    }
    return null;
  }

  /**
   * Convert report parameters to SQL format.
   *
   * @throws Exception
   */
  public static String convertParamValue(String value, String type) throws Exception {

    // type must not be null; "str" wraps the escaped text in single quotes, so it's becomes
    // 'it''s'.
    if (type.equals("str")) {
      return "'" + escapeSqlLiteral(value) + "'";
    }
    if (type.equals("ts")) {

      // The date is read as midnight in the JVM's default time zone and the milliseconds are
      // divided by 1000, giving Unix seconds as text; a value not starting with a yyyy-MM-dd date
      // throws ParseException.
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      Date date = formatter.parse(value);

      long output = date.getTime() / 1000L;
      return Long.toString(output);
    }
    // Any other type, such as a number, passes through unquoted and unescaped.
    return value;
  }

  private static String escapeSqlLiteral(String value) {
    // Backslashes are doubled first, then each single quote becomes two, so a\'b becomes a\\''b.
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * Convert from XML comparison opcodes to SQL.
   *
   * @throws Exception
   */
  public static String getOperand(String op) throws Exception {
    String operand;
    // Only these five codes map and any other code throws; the operators come back padded with
    // spaces so they can sit directly between two operands.
    if (op.equals("eq")) {
      operand = " = ";
    } else if (op.equals("lt")) {
      operand = " < ";
    } else if (op.equals("gt")) {
      operand = " > ";
    } else if (op.equals("gte")) {
      operand = " >= ";
    } else if (op.equals("lte")) {
      operand = " <= ";
    } else {
      throw new Exception("illegal operand:" + op);
    }
    return operand;
  }

  /**
   * Serialize a node, including itself, to an XML string.
   */
  public static String getOuterXml(Node node) {

    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // No XML declaration is written, so the output can be dropped straight into other markup.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(
              OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(
              OutputKeys.METHOD, "xml");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node),
              new StreamResult(writer));
      return writer.toString();
    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println("Transformer Error " + ex.getMessage());
      throw new IllegalStateException("Transformer getOuterXml Error " + ex.getMessage(), ex);
    }
  }

  public String getDataElementName() {
    return dataElementName;
  }

  public Document getDefinition() {
    return xmlDefinition;
  }

  /**
   * Get a request parameter value by name, or an empty string where the
   * request has none.
   */
  public String getRequestParam(LogiPluginObjects10 rdObjects, String name) {

    // Names and values are parallel vectors: a value sits at the same index as its name, and only
    // the first occurrence of a repeated name is used.
    Vector<String> names = rdObjects.getRequestParameterNames();
    Vector<String> values = rdObjects.getRequestParameterValues();
    if (names == null || values == null || names.indexOf(name) < 0) {
      return "";
    }
    return values.get(names.indexOf(name));
  }

  /**
   * Move an XML node under the element whose ID is newParent.
   *
   * @throws Exception
   */
  public boolean moveNode(Node node, String newParent) throws Exception {

    // The new parent is the first element in document order whose ID attribute equals newParent,
    // so that ID must exist in the definition and node must have a parent.
    Node destination = (Node)xPath.evaluate("//*[@ID='" + newParent + "']", xmlDefinition,
            XPathConstants.NODE);
    // A deep clone is appended before the original is removed, so the caller's node ends up
    // detached and the copy lives under the new parent; true is returned whenever nothing throws.
    Node src = node.cloneNode(true);
    destination.appendChild(src);
    Node srcParent = node.getParentNode();
    srcParent.removeChild(node);

    return true;
  }

  /*
   * Internal method to log a message to Logi
   */
  protected void logMessage(LogiPluginObjects10 rdObjects, String programObject, String message) {
    // The label pluginName:dataElementName lets each plugin's messages be told apart in Logi's
    // debug output.
    rdObjects.addDebugMessage(pluginName + ":" + dataElementName, programObject, message);
  }

  /**
   * Get the element in nl whose ID is id.
   */
  protected Element getNodeById(LogiPluginObjects10 rdObjects, NodeList nl, String id) {
    Element elFound = null;
    for (int i = 0; i < nl.getLength(); i += 1) {
      Element element = (Element)nl.item(i);
      // Each ID seen is logged trimmed, but the match uses the raw attribute, so an ID with
      // surrounding spaces matches only an id with the same spaces; the first match or null is
      // returned.
      String elId = element.getAttribute("ID").trim();
      logMessage(rdObjects, "Found data layer object", elId);
      if (element.getAttribute("ID").equals(id)) {
        elFound = element;
        break;
      }

    }
    return elFound;
  }

  /**
   * Given an ID, return the data layer Element or null.
   *
   * @param id Object ID to search for.
   *
   * @return Element or null
   */
  public Element getDataLayerById(LogiPluginObjects10 rdObjects, String id) {
    Element dataLayer = null;

    // Plain DataLayer elements are searched first, so if a cached layer has the same ID the plain
    // one wins.
    NodeList nl = xmlDefinition.getElementsByTagName("DataLayer");
    if (nl != null) {
      dataLayer = getNodeById(rdObjects, nl, id);
      if (dataLayer != null) {
        return dataLayer;
      }
    }

    nl = xmlDefinition.getElementsByTagName("DataLayer.Cached");
    if (nl != null) {
      dataLayer = getNodeById(rdObjects, nl, id);
    }
    return dataLayer;
  }

  /**
   * Load the report XML and the plugin's parameters.
   *
   * @param pluginName Used for logging to identify this plugin's messages.
   *
   * @throws Exception
   */
  public void init(LogiPluginObjects10 rdObjects, String pluginName) throws Exception {

    // xPath and pluginName are set before parsing so the catch block can log under the plugin's
    // name; dataElementName is still null in that label.
    xPath = XPathFactory.newInstance().newXPath();
    this.pluginName = pluginName;

    try {
      xmlDefinition = InsightsLogiHelper.getDocument(rdObjects);
    } catch (Exception e) {
      logMessage(rdObjects, "ERROR", "Failed to parse the report definition. Error is " + e.getMessage());
      throw e;
    }

    Hashtable params = rdObjects.getPluginParameters();
    dataElementName = (String)params.get("DataElementName");

    // Without a DataElementName parameter, the first data layer in document order whose
    // OriginalType or Type marks it as SQL is used; a match with no ID attribute yields an empty
    // name rather than Unknown.
    if (dataElementName == null || dataElementName.length() == 0) {
      /* If no element name was given, then try and use the first SQL element */

      Element dl = (Element)xPath.evaluate(
              "//DataLayer[@OriginalType='SQL' or @Type='SQL' or @Type='ActiveSQL']",
              xmlDefinition,
              XPathConstants.NODE);
      if (dl != null) {
        dataElementName = dl.getAttribute("ID");
      }
    }

    // Only a null name becomes "Unknown"; the trim below then strips surrounding spaces from
    // whatever name was chosen.
    if (dataElementName == null) {
      dataElementName = "Unknown";
    }

    dataElementName = dataElementName.trim();
  }

  /**
   * Test setup that reads the definition from a file path and takes the element name as given;
   * xPath and pluginName are left unset.
   */
  public void testInit(String testDefinition, String dataElementName) throws
          ParserConfigurationException,
          FileNotFoundException, SAXException, IOException {
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    try (FileInputStream input = new FileInputStream(testDefinition)) {
      this.dataElementName = dataElementName;
      xmlDefinition = docBuilder.parse(input);
    }
  }

}
