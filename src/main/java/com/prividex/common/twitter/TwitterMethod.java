package com.prividex.common.twitter;

import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * A TwitterMethod instance is used to GET or POST some REST call to www.twitter.com.
 * 
 * To make your own method, you must derive from this class, and call this class's constructor with the name of the method
 * and whether or not you want to do a POST (GET by default).
 *
 */
public class TwitterMethod
{
    /**
     * Shared with callers through getParameters, so changes made there affect the next request.
     */
    private Hashtable params_ = new Hashtable();
    private String method_;
    private boolean httpPost_;
    
    /**
     * Construct a TwitterMethod.
     * @param method The Twitter REST method (i.e. "statuses/update")
     * @param httpPost True if we are doing a POST.
     */
    public TwitterMethod(String method, boolean httpPost)
    {
        // Rejected here because TwitterAgent concatenates this value onto the host URL.
        if (method == null)
            throw new NullPointerException("method cannot be null");
        if (method.length() == 0)
            throw new IllegalArgumentException("method cannot be empty");
        
        method_ = method;
        httpPost_ = httpPost;
    }

    /**
     * Gets the REST method name.
     * @see Twitter::TwitterMethod::TwitterMethod(String, boolean)
     * @return The name
     */
    public String getMethod()
    {
        return method_;
    }
    
    /**
     * Determines whether or not we use a GET or POST.  This is determined in the derived class's constructor.
     * @see Twitter::TwitterMethod::TwitterMethod(String, boolean)
     * @return True if POST, false if GET.
     */
    public boolean usesHttpPost()
    {
        return httpPost_;
    }
    
    /**
     * Gets the list of name/value pairs that are passed to Twitter for this method.
     * @return The parameter name/value pairs.
     */
    public Hashtable getParameters()
    {
        // Returns the live table, not a copy.
        return params_;
    }
    
    /**
     * Adds a parameter name/value pair. 
     * @param name The name of the property
     * @param value The value of the property
     */
    protected void addParameter(String name, String value)
    {
        // A repeated name replaces the earlier value; Hashtable throws NullPointerException on a
        // null name or value.
        params_.put(name, value);
    }
    
    /**
     * Override to convert the result of this call returned from TwitterAgent into a data structure.
     * @param response
     * @return The object.
     * @throws IOException If there is an error parsing/reading the response.
     * @throws TwitterException If there is some error returned from Twitter.
     */
    public Object formatResponse(TwitterAgent sender, Node response) throws IOException, TwitterException
    {
        // By default, return the same XML doc.
        return response; 
    }
}
