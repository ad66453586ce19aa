package com.prividex.common.twitter;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Class that represents the twitter "statuses/update" method.
 * 
 */
public class TwitterStatusesUpdate extends TwitterMethod
{
    private static final String METHOD = "/1/statuses/update.xml";    
    private static final String STATUS = "status";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "long";
    
    /**
     * Creates a TwitterStatusesUpdate instance without a geotag.
     * @param status The status message to set - length > 0.
     */
    public TwitterStatusesUpdate(String status)
    {
        // Always a POST; the super call must come first, so status is checked only after the base
        // object exists.
        super(METHOD, true);
        
        if (status == null)
            throw new NullPointerException("status cannot be null");        

        if (status.length() == 0)
            throw new IllegalArgumentException("status cannot be empty");        

        addParameter(STATUS, status);
    }

    /**
     * Creates a TwitterStatusesUpdate instance with a geotag.
     * @param status The status message to set - length > 0.
     * @param latitude the latitude to geotag the message with.
     * @param longitude the longitude to geotag the message with.
     */
    public TwitterStatusesUpdate(String status, double latitude, double longitude)
    {
        // Runs the status checks and adds "status" before the geotag is validated.
        this(status);
        
        // Bounds are inclusive; NaN passes both comparisons and would be sent as "NaN".
        if (latitude < -90 || latitude > 90)
            throw new IllegalArgumentException("Invalid latitude: " + latitude);            
        if (longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("Invalid longitude: " + longitude);            
        
        // Sent in Double.toString form, e.g. 12.5 becomes "12.5" and 1.0E-5 stays in exponent
        // form.
        addParameter(LATITUDE, Double.toString(latitude));
        addParameter(LONGITUDE, Double.toString(longitude));
    }
      
    @Override
    public Object formatResponse(TwitterAgent sender, Node response) throws IOException, TwitterException
    {
        return super.formatResponse(sender, response);
    }
}
