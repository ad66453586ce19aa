/*
 * Abstract platform bridge for XML parsing, SOAP transport, template formatting and date
 * conversion. A platform subclass records its class name through registerPlatformHelper, which
 * must happen before newInstance, and newInstance creates an object of that class by reflection,
 * so the class needs an accessible no-argument constructor.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;

import java.io.InputStream;
import java.util.Date;

import org.w3c.dom.Node;

public abstract class WebServiceHelper {

  private static String plaftormClassName_;
  
  protected static void registerPlatformHelper(String plaftormClassName){
    plaftormClassName_ = plaftormClassName;
  }
  
  /**
   * Each call returns a new object; class loading, instantiation and access failures are wrapped
   * in FlipException.
   */
  public static WebServiceHelper newInstance() throws FlipException{
    try{
      Class/*<? extends WebServiceHelper>*/ theClass = Class.forName(plaftormClassName_);
      return (WebServiceHelper)theClass.newInstance();
    }catch(ClassNotFoundException ex){
      throw new FlipException(ex);
    }catch(InstantiationException ex){
      throw new FlipException(ex);
    }catch(IllegalAccessException ex){
      throw new FlipException(ex);
    }
  }
  
  public abstract Node nodeFromString(String xml) throws FlipException;
  public abstract Node executeRequest(String url, String soapAction, String request) throws FlipException;

  public abstract InputStream executeRequestAsIS(String url, String soapAction, String request) throws FlipException;
  
  public abstract String format(String template, Object[] args);

  public abstract String formatDate(Date date) throws FlipException;
  public abstract Date parseDate(String dateString) throws FlipException;

}
