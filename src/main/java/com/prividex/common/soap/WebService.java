/*
 * Builds SOAP requests from a method name and rendered parameter XML, sends them through a
 * platform WebServiceHelper, and unwraps the reply. Each execute method fills the envelope
 * template and derives the action string from namespace and method before calling the helper.
 * executeRequest and executeRequestAsString then walk the reply down to the method's Result
 * element, while executeRequestAsIS returns the helper's stream without that check.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

import java.io.InputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebService {

  /**
   * Placeholders: {0} the method name, used as opening and closing tag, {1} the namespace, {2} the
   * parameter XML, filled in by helper_.format in generateEnvelope.
   */
  private static final String FORMAT_SOAP_ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
      "\r\n" +
      "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
      "  <soap:Body>\r\n" +
      "    <{0} xmlns=\"{1}\">\r\n" +
      "{2}" +
      "    </{0}>\r\n" +
      "  </soap:Body>\r\n" +
      "</soap:Envelope>";

  protected final String url_;
  protected final String namespace_;
  protected final WebServiceHelper helper_;
  
  /**
   * The helper is created here, so a platform with no registered helper class fails at
   * construction with FlipException.
   */
  public WebService(String url, String namespace) throws FlipException{
    ValidationUtils.validateURL(url);
    if (namespace == null ||namespace.equals("")){
      throw new FlipException(new IllegalArgumentException("Invalid names space: null or empty"));
    }
    url_ = url;
    namespace_ = namespace;
    
    helper_ = WebServiceHelper.newInstance();
  }
  
  /**
   * Joins namespace and method with exactly one slash: "urn:demo" and "Login" give
   * "urn:demo/Login", and "urn:demo/" gives the same.
   */
  private String getAction(String method) {
    String action = namespace_;
    if (!action.endsWith("/")){
      action += "/";
    }
    action += method;
    return action;
  }
  
  private String generateEnvelope(String method, String params) {
    Object[] args = {
        method, 
        namespace_, 
        params};
    String request = helper_.format(FORMAT_SOAP_ENVELOPE, args);
    return request;
  }
  
  protected Node executeRequest(String method, String parameters) throws FlipException{
    String request = generateEnvelope(method, parameters);
    Node result = helper_.executeRequest(url_, getAction(method), request);
    return validateAndExtractResult(result, method);
  }

  protected InputStream executeRequestAsIS(String method, String parameters) throws FlipException{
    String request = generateEnvelope(method, parameters);
    return helper_.executeRequestAsIS(url_, getAction(method), request);
  }

  protected String executeRequestAsString(String method, String parameters) throws FlipException{
    String request = generateEnvelope(method, parameters);
    Node result = helper_.executeRequest(url_, getAction(method), request);
    result = validateAndExtractResult(result, method);
    
    // Only direct text children are concatenated; nested elements and their text are skipped, and
    // a result with no text gives the empty string.
    String value = "";
    NodeList children = result.getChildNodes();
    for (int i = 0; i < children.getLength(); i++){
      Node current = children.item(i);
      if (current.getNodeType() == Node.TEXT_NODE){
        value += current.getNodeValue();
      }
    }
    return value;
  }

  
  /**
   * Descends four levels, and at each the parent must have exactly one child, an element with the
   * expected name including the "soap:" prefix; for method "Login" the path is soap:Envelope,
   * soap:Body, LoginResponse, LoginResult. A parent with any other child, such as a whitespace
   * text node, fails the check.
   */
  private Node validateAndExtractResult(Node xml, String method) throws FlipException {
    String[] nodesToNagivate = {
        "soap:Envelope",
        "soap:Body",
        method + "Response",
        method + "Result"
    };
    
    Node parentNode = xml;
    int i;
    for (i = 0; i < nodesToNagivate.length; i++){
      NodeList list = parentNode.getChildNodes();
      if (list.getLength() != 1){
        throw new FlipException("Invalid SOAP envelope: " + xml.toString());
      }
      Node node = list.item(0);
      if (node.getNodeType() != Node.ELEMENT_NODE){
        throw new FlipException("Invalid SOAP envelope: " + xml.toString());
      }
      if (!node.getNodeName().equals(nodesToNagivate[i])){
        throw new FlipException("Invalid SOAP envelope: " + xml.toString());
      }
      parentNode = node;
    }
    if (i != nodesToNagivate.length){
      throw new FlipException("Invalid SOAP envelope: " + xml.toString());
    }
    return parentNode;
  }
  
}
