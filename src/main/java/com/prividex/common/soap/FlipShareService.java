/*
 * Wraps a set of remote web-service calls behind typed Java methods. Each method puts its
 * arguments, by position, into the numbered placeholders of a fixed XML fragment through
 * helper_.format. It then sends the fragment with an operation name through one of the inherited
 * execute methods, which return the reply as text, as a DOM node or as a stream. The reply becomes
 * a result object, a string or a boolean, and most methods throw FlipShareException or
 * FlipException when it signals failure. The class keeps no state of its own beyond these
 * constants.
 */
package com.prividex.common.soap;

import com.prividex.common.flipshare.parsers.ViewPortParser;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;

import java.util.Vector;

import org.w3c.dom.Node;

public class FlipShareService extends WebService
{
	private static final String FORMAT_PROP_TOKEN                      =
		"        <authToken>{0}</authToken>\r\n";
	/**
	 * Sends just the token, under the authorizationToken element; both the authorization-status
	 * and notification-frequency queries use it.
	 */
	private static final String FORMAT_PROP_TOKEN_FULL                 =
		"        <authorizationToken>{0}</authorizationToken>\r\n";
	/**
	 * Slot {0} takes the authorization token and slot {1} the play token, matching the two-element
	 * args array in getPlayTokenUrl.
	 */
	private static final String FORMAT_PROP_PLAY_URL                   =
		"        <authorizationToken>{0}</authorizationToken>\r\n" +
		"        <playToken>{1}</playToken>\r\n";
    /**
     * Slot {5} is the <type> element, which authorizeDomain fills with its authType argument, so
     * the args array order differs from the method's parameter order.
     */
    private static final String FORMAT_PROP_AUTHORIZE                  =
        "        <emailAddress>{0}</emailAddress>\r\n" +
        "        <name>{1}</name>\r\n" +
        "        <deviceName>{2}</deviceName>\r\n" +
        "        <deviceId>{3}</deviceId>\r\n" +
        "        <locale>{4}</locale>\r\n" +
        "        <type>{5}</type>\r\n" +
        "        <deviceType>{6}</deviceType>\r\n" +
        "        <osType>{7}</osType>\r\n" +
        "        <osVersion>{8}</osVersion>\r\n";
   
   /**
    * Same layout as FORMAT_PROP_AUTHORIZE with passwordHash appended as slot {9}, so the hash must
    * be the tenth array entry even though it is the sixth method parameter.
    */
   private static final String FORMAT_PROP_AUTHORIZE_PASSWORD                  =
      "        <emailAddress>{0}</emailAddress>\r\n" +
      "        <name>{1}</name>\r\n" +
      "        <deviceName>{2}</deviceName>\r\n" +
      "        <deviceId>{3}</deviceId>\r\n" +
      "        <locale>{4}</locale>\r\n" +
      "        <type>{5}</type>\r\n" +
      "        <deviceType>{6}</deviceType>\r\n" +
      "        <osType>{7}</osType>\r\n" +
      "        <osVersion>{8}</osVersion>\r\n" +
      "        <passwordHash>{9}</passwordHash>\r\n";
    /**
     * Only the token varies; the query and sort elements are sent empty, and depth, start index
     * and count are fixed at 0, 0 and -1.
     */
    private static final String FORMAT_PROP_GETVIEWPORTTREE            =
        "        <authorizationToken>{0}</authorizationToken>\r\n" +
        "        <query></query>\r\n" +
        "        <sort></sort>\r\n" +
        "        <depth>0</depth>\r\n" +
        "        <toplevelStartIndex>0</toplevelStartIndex>\r\n" +
        "        <toplevelCount>-1</toplevelCount>\r\n";
        
    /**
     * The slot order is token, media instance id, frame id, favorite state; callers must build
     * their args in this order, not in their own parameter order.
     */
    private static final String FORMAT_PROP_SETFAVORITE                =
    	    "        <authorizationToken>{0}</authorizationToken>\r\n" +
            "        <mediaInstanceId>{1}</mediaInstanceId>\r\n" +
            "        <frameId>{2}</frameId>\r\n" +
            "        <favoriteState>{3}</favoriteState>";
    private static final String FORMAT_PROP_SETVIEWCOUNT               =
        "        <authorizationToken>{0}</authorizationToken>\r\n" +
        "        <mediaInstanceId>{1}</mediaInstanceId>\r\n" +
        "        <frameId>{2}</frameId>\r\n";
    private static final String FORMAT_PROP_SETNOTIFICATIONFREQUENCY   =
    	"        <authorizationToken>{0}</authorizationToken>\r\n" +
        "        <notificationFrequency>{1}</notificationFrequency>\r\n";
    /**
     * Slots {5} and {6} take prebuilt runs of child elements from the two templates below. Each
     * run ends in \r\n, so the closing tags start on their own lines; an empty run leaves the
     * wrapper elements with no children.
     */
    private static final String FORMAT_PROP_CREATERESHARECHANNEL       =
        "        <authToken>{0}</authToken>\r\n" +
        "        <channelId>{1}</channelId>\r\n" +
        "        <channelType>{2}</channelType>\r\n" +
        "        <subject>{3}</subject>\r\n" +
        "        <message>{4}</message>\r\n" +
        "        <recipients>\r\n{5}        </recipients>\r\n" +
        "        <mediaIds>\r\n{6}        </mediaIds>\r\n";
    /**
     * Repeated once per recipient and concatenated in vector order.
     */
    private static final String FORMAT_PROP_CREATERESHARECHANNEL_RECIPIENTS =
        "            <string>{0}</string>\r\n";
    /**
     * Repeated once per media id and concatenated in vector order.
     */
    private static final String FORMAT_PROP_CREATERESHARECHANNEL_MEDIA =
        "            <guid>{0}</guid>\r\n";
    private static final String FORMAT_PROP_GETRESHAREURL              =
        "        <authToken>{0}</authToken>\r\n" +
        "        <channelId>{1}</channelId>";

    /**
     * Slot {9} (<created>) is filled by createMediaInstance from the media's shared_ date via
     * helper_.formatDate.
     */
    private static final String FORMAT_PROP_CREATEMEDIAINSTANCE        =
        "        <authToken>{0}</authToken>\r\n" +
        "        <mediaInstanceId>{1}</mediaInstanceId>\r\n" +
        "        <type>{2}</type>\r\n" +
        "        <format>{3}</format>\r\n" +
        "        <title>{4}</title>\r\n" +
        "        <signature>{5}</signature>\r\n" +
        "        <duration>{6}</duration>\r\n" +
        "        <width>{7}</width\r\n>" +
        "        <height>{8}</height>\r\n" +
        "        <created>{9}</created>\r\n";

    private static final String FORMAT_PROP_GETMEDIAUPLOADINFO         =
        "        <authToken>{0}</authToken>\r\n" +
        "        <mediaSignature>{1}</mediaSignature>\r\n";

    private static final String FORMAT_PROP_GETMEDIASTATE         =
    	  "     \t <authToken>{0}</authToken>\r\n" +
    	  "\t\t <mediaId>{1}</mediaId>\r\n";
    
    private static final String FORMAT_PROP_ACKMEDIAUPLOAD            =
        "        <authToken>{0}</authToken>\r\n" +
        "        <mediaSignature>{1}</mediaSignature>\r\n" +
        "        <assetId>{2}</assetId>\r\n";
    private static final String FORMAT_PROP_HASPASSWORD                =
        "        <email>{0}</email>\r\n";
    /**
     * Operation names passed to the execute methods alongside each parameter fragment.
     */
    private static final String METHOD_AUTHORIZEDOMAIN                 = "AuthorizeDomain";
    private static final String METHOD_AUTHORIZEDOMAINBYPASSWORD       = "AuthorizeDomainByPassword";
    private static final String METHOD_GETDOMAINAUTHORIZATIONSTATUS    = "GetDomainAuthorizationStatus";
    private static final String METHOD_GETPLAYTOKENURL                 = "GetPlayTokenUrl";
    private static final String METHOD_SETFAVORITE                     = "SetFavorite";
    private static final String METHOD_SETVIEWCOUNT                    = "SetViewCount";
    private static final String METHOD_GETVIEWPORTTREE                 = "GetViewPortTree";
    private static final String METHOD_SETNOTIFICATIONFREQUENCY        = "SetNotificationFrequency";
    private static final String METHOD_GETNOTIFICATIONFREQUENCY        = "GetNotificationFrequency";
    private static final String METHOD_CREATERESHARECHANNEL            = "CreateReshareChannel";
    private static final String METHOD_GETRESHAREURL                   = "GetReshareUrl";
    private static final String METHOD_CREATEMEDIAINSTANCE             = "CreateMediaInstance";
    private static final String METHOD_GETMEDIAUPLOADINFO              = "GetMediaUploadInfo";
    private static final String METHOD_GETMEDIASTATE                   = "GetMediaState";
    
    private static final String METHOD_ACKMEDIAUPLOAD                  = "AckMediaUpload";
    private static final String METHOD_HASPASSWORD                     = "HasPassword";
    public static final String DEVICE_BLACKBERRY                       = "FlipShare_BlackBerry";
    public static final String DEVICE_ANDROID                          = "FlipShare_Android";
    /**
     * Text replies are compared to BOOL_TRUE ignoring case; BOOL_FALSE is only used to build the
     * favorite state.
     */
    private static final String BOOL_TRUE                                = "true";
    private static final String BOOL_FALSE                               = "false";
    /**
     * The only two channel types createReshareChannel accepts; the check is case-sensitive.
     */
    public static final String RESHARE_CHANNEL_EMAIL                    = "ShareByEmail";
    public static final String RESHARE_CHANNEL_EXTERNAL                 = "ShareExternal";
    
    public FlipShareService (String url, String name)
    throws FlipException
    {
        super (url, name);
    }
    
    /**
     * Returns true only when the raw reply text equals "true" ignoring case. Any other text,
     * including a result code, gives false rather than an exception, and a null reply also gives
     * false.
     */
    public boolean hasPassword(String email)
    throws FlipException
    {
        String []args = {
                email
        };
        String params = helper_.format(FORMAT_PROP_HASPASSWORD, args);
        
        String responseStr = executeRequestAsString(METHOD_HASPASSWORD, params);
        return BOOL_TRUE.equalsIgnoreCase(responseStr);
        
    }
     
    /**
     * Parses the node reply into AuthorizeDomainResult and throws FlipShareException carrying its
     * embedded response_ when that reports failure; otherwise it returns the whole result.
     */
    public AuthorizeDomainResult authorizeDomain (
        String email, 
        String name, 
        String deviceName, 
        String deviceId,
        String locale,
        String deviceType,
        String osType,
        String osVersion,
        String authType)
    throws FlipException
    {
        // Order must follow the template placeholders: authType goes in slot 5, ahead of
        // deviceType, osType and osVersion.
        String []args = {
            email,
            name,
            deviceName,
            deviceId,
            locale,
            authType,
            deviceType,
            osType,
            osVersion
        };
        String params = helper_.format(FORMAT_PROP_AUTHORIZE, args);
        
        Node response = executeRequest(METHOD_AUTHORIZEDOMAIN, params);
        
        AuthorizeDomainResult result = AuthorizeDomainResult.parse(response);
        if (!result.response_.isSuccess())
        {
            throw new FlipShareException(result.response_);
        }
        return result;
    }
    
    /**
     * Works like authorizeDomain but calls the password-based operation, with the password hash as
     * an extra request element.
     */
    public AuthorizeDomainResult authorizeDomainByPassword (
            String email, 
            String name, 
            String deviceName, 
            String deviceId,
            String locale,
            String passwordHash,
            String deviceType,
            String osType,
            String osVersion,
            String authType)
        throws FlipException
        {
            // passwordHash is placed last to land in slot {9}; moving it would send the hash in
            // another element.
            String []args = {
                email,
                name,
                deviceName,
                deviceId,
                locale,
                authType,
                deviceType,
                osType,
                osVersion,
                passwordHash
            };
            String params = helper_.format(FORMAT_PROP_AUTHORIZE_PASSWORD, args);
            
            Node response = executeRequest(METHOD_AUTHORIZEDOMAINBYPASSWORD, params);
            
            AuthorizeDomainResult result = AuthorizeDomainResult.parse(response);
            if (!result.response_.isSuccess())
            {
                throw new FlipShareException(result.response_);
            }
            return result;
        }
    /**
     * Success is read from the status object's own isSuccess, while the thrown exception carries
     * its response_ field.
     */
    public DomainAuthorizationStatus getDomainAuthorizationStatus (String token)
     throws FlipException
     {
        String []args = {
            token
        };
        String params = helper_.format(FORMAT_PROP_TOKEN_FULL, args);
        Node response = executeRequest(METHOD_GETDOMAINAUTHORIZATIONSTATUS, params);
        
        DomainAuthorizationStatus result = DomainAuthorizationStatus.parse(response);
        if (!result.isSuccess())
        {
            throw new FlipShareException(result.response_);
        }
        return result;
     }
    /**
     * A successful reply is the URL text itself, not a result code. The reply is first tried as a
     * FlipShareResponse; if that constructor throws FlipException, the text is taken to be the URL
     * and returned.
     */
    public String getPlayTokenUrl (String authToken, String playToken)
    throws FlipException
    {
        String []args = {
            authToken,
            playToken
        };
        String params = helper_.format(FORMAT_PROP_PLAY_URL, args);
        String responseStr = executeRequestAsString(METHOD_GETPLAYTOKENURL, params);
        FlipShareResponse response;
        try {
            response = new FlipShareResponse(responseStr);
        }
        catch (FlipException e)
        {
            // not a response code, so the result is the url
            return responseStr;
        }
        // A reply that parses as a code never yields a URL. Even a success code is swapped for
        // Error_Communication, so every path past the catch ends in FlipShareException.
        if (response.isSuccess())
        {
            response = new FlipShareResponse("Error_Communication");
        }
        throw new FlipShareException(response);
    }

    public void setFavorite (
        String authorizationToken, String frameId, String mediaInstanceId, boolean enable)
        throws FlipException
    {
      // mediaInstanceId goes before frameId to match FORMAT_PROP_SETFAVORITE, although the
      // parameters list frameId first; enable becomes the literal "true" or "false".
      String[] args = {
          authorizationToken, mediaInstanceId, frameId, 
          enable ? BOOL_TRUE : BOOL_FALSE
      };
      
      String params = helper_.format(FORMAT_PROP_SETFAVORITE, args);
      String responseStr = executeRequestAsString(METHOD_SETFAVORITE, params);
      FlipShareResponse response = new FlipShareResponse(responseStr);

      if (!response.isSuccess())
      {
          // we might need to check for ERROR_FAVORITES_MEDIAINSTANCE_DOESNOTEXIST ??
          // if so, pass back the results of this check
          throw new FlipShareException(response);
      }      
    }
    /**
     * Sends the token, media instance id and frame id. The reply must parse as a success code, or
     * FlipShareException is thrown.
     */
    public void setViewCount (String authorizationToken, String frameId, String mediaInstanceId)
    throws FlipException
    {
        // Same reordering as setFavorite: the media instance id fills slot {1} and the frame id
        // slot {2}.
        String []args = {
                authorizationToken,
                mediaInstanceId,
                frameId
        };
        String params = helper_.format(FORMAT_PROP_SETVIEWCOUNT, args);
        String responseStr = executeRequestAsString(METHOD_SETVIEWCOUNT, params);
        FlipShareResponse response = new FlipShareResponse(responseStr);

        if (!response.isSuccess())
        {
            throw new FlipShareException(response);
        }      
    }
    /**
     * The reply is not parsed as a result code; only the literal "true" (any case) counts as
     * success. Anything else throws a plain FlipException with a fixed message. A null frequency
     * throws NullPointerException before any request is sent.
     */
    public void setNotificationFrequency (
    	String authorizationToken, NotificationFrequency frequency)
    throws FlipException
    {
        String []args = {
                authorizationToken,
                frequency.getFrequencyString()
        };
        
        String params = helper_.format(FORMAT_PROP_SETNOTIFICATIONFREQUENCY, args);
        String responseStr = executeRequestAsString(METHOD_SETNOTIFICATIONFREQUENCY, params);

        if (!BOOL_TRUE.equalsIgnoreCase(responseStr))
        {
            throw new FlipException("Could not set notification frequency");
        }
    }
    /**
     * The raw reply text goes straight to the NotificationFrequency constructor, with no success
     * check in this method.
     */
    public NotificationFrequency getNotificationFrequency (String authorizationToken)
    throws FlipException
    {
        String []args = {
                authorizationToken
        };
        String params = helper_.format(FORMAT_PROP_TOKEN_FULL, args);
        String result = executeRequestAsString(METHOD_GETNOTIFICATIONFREQUENCY, params);
        
        NotificationFrequency frequency = new NotificationFrequency(result);
        return frequency;
    }
    /**
     * Reads the reply as a stream and passes it to ViewPortParser with a null second argument. A
     * null result becomes a FlipException whose message includes the token.
     */
    public ViewPort getViewPortTree (String authorizationToken)
    throws FlipException
    {
        String []args = {
                authorizationToken
        };
        String params = helper_.format(FORMAT_PROP_GETVIEWPORTTREE, args);
        ViewPort viewPort = ViewPortParser.parse(executeRequestAsIS(METHOD_GETVIEWPORTTREE, params), null);
        // A result code such as Security_Unauthorized holds no view port.
        if (viewPort == null)
        {
            throw new FlipException("No view port for " + authorizationToken);
        }
        // The returned tree is given the token that fetched it.
        viewPort.setTreeData(authorizationToken);
        return viewPort;
    }
    /**
     * Rejects an unknown channel type before any request is built or sent. It then expands the
     * recipient and media vectors into element runs and throws FlipShareException unless the reply
     * parses as a success code.
     */
    public void createReshareChannel(String authorizationToken,
        String channelId, String channelType, 
        String subject, String message,
        Vector recipients, Vector mediaIds)
    throws FlipException
    {
    	if (!RESHARE_CHANNEL_EMAIL.equals(channelType) &&
    			!RESHARE_CHANNEL_EXTERNAL.equals(channelType))
    	{
    		throw new FlipException("Invalid channel type: " + channelType);
    	}
    	
        // Two recipients produce two <string> lines in vector order; an empty vector leaves the
        // string empty. Elements are cast to String, so any other element type throws
        // ClassCastException.
        String recipientsStr = "";
        for (int i = 0; i < recipients.size(); i++)
        {
            String []recipientArgs = {
                (String)recipients.elementAt(i)
            };
            recipientsStr += helper_.format(
                FORMAT_PROP_CREATERESHARECHANNEL_RECIPIENTS, 
                recipientArgs);
        }
        // Built the same way as the recipient run, one <guid> line per media id.
        String mediaIdsStr = "";
        for (int i = 0; i < mediaIds.size(); i++)
        {
            String []mediaArgs = {
                (String)mediaIds.elementAt(i)
            };
            mediaIdsStr += helper_.format(
                FORMAT_PROP_CREATERESHARECHANNEL_MEDIA, 
                mediaArgs);
        }
        String []args = {
                authorizationToken,
                channelId,
                channelType,
                subject,
                message,
                recipientsStr,
                mediaIdsStr
        };
        
        String params = helper_.format(FORMAT_PROP_CREATERESHARECHANNEL, args);
        String responseStr = executeRequestAsString(METHOD_CREATERESHARECHANNEL, params);
        FlipShareResponse response = new FlipShareResponse(responseStr);
        if (!response.isSuccess())
        {
            throw new FlipShareException(response);
        }    	
    }
    public String getReshareChannelUrl (String authToken, String channelId)
    throws FlipException
    {
        String []args = {
                authToken,
                channelId
        };
        String params = helper_.format(FORMAT_PROP_GETRESHAREURL, args);
        Node xml = executeRequest(METHOD_GETRESHAREURL, params);
        GetReshareChannelUrlResult reshare = GetReshareChannelUrlResult.parse(xml);
        if (!reshare.response_.isSuccess())
        {
            throw new FlipShareException(reshare.response_);
        }
        return reshare.url_;
    }

    public void createMediaInstance(String authToken, MediaInstance media, String signature)
    throws FlipException
    {
        // Duration, width and height are int fields turned into decimal text.
        String []args = {
                authToken,
                media.mediaInstanceId_,
                media.type_,
                "WMV", // format is always sent as wmv
                media.title_,
                signature,
                new Integer(media.duration_).toString(), 
                new Integer(media.width_).toString(), 
                new Integer(media.height_).toString(),
                helper_.formatDate(media.shared_)
        };
        String params = helper_.format(FORMAT_PROP_CREATEMEDIAINSTANCE, args);
        String responseStr = executeRequestAsString(METHOD_CREATEMEDIAINSTANCE, params);
        FlipShareResponse response = new FlipShareResponse(responseStr);
        // Error_Media_AlreadyExists is accepted as well as success, so sending an instance the
        // service already holds does not throw.
        if (!response.isSuccess() && 
            !response.getCode().equals("Error_Media_AlreadyExists"))
        {
            throw new FlipShareException(response);
        }       
    }
    /**
     * Returns the parsed result as is; unlike authorizeDomain, no success check happens here, so
     * callers must inspect the result.
     */
    public GetMediaUploadInfoResult getMediaUploadInfo (String authToken, String mediaSignature)
    throws FlipException
    {
        String []args = {
                authToken,
                mediaSignature
        };
        String params = helper_.format(FORMAT_PROP_GETMEDIAUPLOADINFO, args);
        Node xml = executeRequest(METHOD_GETMEDIAUPLOADINFO, params);
        GetMediaUploadInfoResult info = GetMediaUploadInfoResult.parse(xml); 
        return info;
    }
    
    /**
     * Like getMediaUploadInfo, this returns the parsed state without checking its success.
     */
    public GetMediaStateResult getMediaState (String authToken, String mediaId)
    throws FlipException
    {
        String []args = {
                authToken,
                mediaId
        };
        String params = helper_.format(FORMAT_PROP_GETMEDIASTATE, args);
        Node xml = executeRequest(METHOD_GETMEDIASTATE, params);
        GetMediaStateResult info = GetMediaStateResult.parse(xml); 
        return info;
    }
    
    /**
     * Throws FlipShareException unless the reply parses as a success code, and logs the outcome
     * either way; the success log includes the signature and asset id.
     */
    public void ackMediaUpload(String authToken, String mediaSignature, String assetId)
    throws FlipException
    {
        String []args = {
                authToken,
                mediaSignature,
                assetId
        };
        String params = helper_.format(FORMAT_PROP_ACKMEDIAUPLOAD, args);
        String responseStr = executeRequestAsString(METHOD_ACKMEDIAUPLOAD, params);
        FlipShareResponse response = new FlipShareResponse(responseStr);
        if (!response.isSuccess())
        {
        	Logger.i("ACK failed");
            throw new FlipShareException(response);
        }   
        else 
        {
        	Logger.i("ACK succeeded sig:" + mediaSignature + " assetId " + assetId);
        }
    }

}
