package com.prividex.common.usage;

import java.util.Date;

/**
 * An interface for interactions with an applications internal usage trackign module.
 *  
 */
public abstract class UsageTracker 
{
   /**
    * Predefined vlues for relevant partner options
    */
   public static final String PARTNER_EMAIL = "EMAIL";
   /**
    * Intended values for registerSharing's sharingPartner argument.
    */
   public static final String PARTNER_FLIP_CHANNEL = "FLIP_CHANNEL";
   public static final String PARTNER_FACEBOOK = "FACEBOOK";
   public static final String PARTNER_MYSPACE = "MYSPACE";
   public static final String PARTNER_TWITTER = "TWITTER";
   public static final String PARTNER_YOUTUBE = "YOUTUBE";

   /**
    * Substituted as {0} in EVENT_PAYLOAD_TEMPLATE1, both as the default namespace and in
    * schemaLocation.
    */
   protected static final String DATA_COLLECTION_XML_NAMESPACE = "http://www.vendor.example/api/datacollection/schema";
   protected static final String DATA_COLLECTION_URL = "http://logs.vendor.example/datacollection/";
   
   /**
    * MessageFormat-style placeholders; the opening tag is left unclosed so EVENT_PAYLOAD_TEMPLATE2
    * can add dataType and close it. {0} appears twice and must hold the same value in both places.
    */
   protected static final String EVENT_PAYLOAD_TEMPLATE1 = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
      "<dataCollection xmlns=\"{0}\"\r\n" +
      "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n" +
      "  xsi:schemaLocation=\"{0} {1}.xsd\"\r\n" +
      "  clientTypeKey=\"{2}\" clientId=\"{3}\"\r\n" +
      "  clientName=\"{4}\" clientVersion=\"{5}\" clientOsName=\"{6}\"\r\n" +
      "  clientOsVersion=\"{7}\" clientOsLanguageCode=\"{8}\" clientOsCountryCode=\"{9}\"\r\n";

   /**
    * {1} takes a filled PAYLOAD_CONTENT_TEMPLATE; dataType closes the root start tag opened by
    * TEMPLATE1.
    */
   protected static final String EVENT_PAYLOAD_TEMPLATE2 = 
      "  dataType=\"{0}\">\r\n" +
      "{1}</dataCollection>\r\n";

   /**
    * {0} is the event element name and is used for both the opening and closing tags; {3} takes
    * one of the *_INNER_TEMPLATE bodies.
    */
   protected static final String PAYLOAD_CONTENT_TEMPLATE = 
      "  <payload>\r\n" +
      "    <{0} timestamp=\"{1}\" timezoneOffset=\"{2}\">\r\n" +
      "{3}" +
      "    </{0}>\r\n" +
      "  </payload>\r\n";

   /**
    * Install and startup events carry no inner elements, only the timestamp attributes.
    */
   protected static final String INSTALL_INNER_TEMPLATE = 
      "";

   protected static final String STARTUP_INNER_TEMPLATE = 
      "";
   
   /**
    * Values are inserted as-is, so XML special characters in a user name are not escaped here.
    */
   protected static final String AUTH_INNER_TEMPLATE = 
      "      <authUser>{0}</authUser>\r\n" +
      "      <authError>{1}</authError>\r\n";
   
   protected static final String CHANNEL_CREATION_INNER_TEMPLATE = 
      "      <authUser>{0}</authUser>\r\n" +
      "      <channelName>{1}</channelName>\r\n" +
      "      <channelCreationTimestamp>{2}</channelCreationTimestamp>\r\n";
   
   protected static final String VIDEO_CAPTURE_INNER_TEMPLATE = 
      "      <authUser>{0}</authUser>\r\n" +
      "      <assetName>{1}</assetName>\r\n" +
      "      <assetCreationTimestamp>{2}</assetCreationTimestamp>\r\n";
   
   /**
    * {0} is expected to be one of the PARTNER_ constants.
    */
   protected static final String SHARING_INNER_TEMPLATE = 
      "      <sharingPartner>{0}</sharingPartner>\r\n" +
      "      <uploadTimestamp>{1}</uploadTimestamp>\r\n" +
      "      <uploadSize>{2}</uploadSize>\r\n" +
      "      <uploadError>{3}</uploadError>\r\n";
   
   
   /**
    * Enables/disables usage tracking
    * @param enable true: enable usage tracking
    */
   public abstract void setEnabled(boolean enable);
   
   /**
    * True if UsageTracker is enabled.
    */
   public abstract boolean isEnabled();

   /**
    * Register an Install event.
    */
   public abstract void registerInstallation();
   
   /**
    * Register an Startup timestamp
    */
   public abstract void registerStartup();

   /**
    * Register success or failure on authentication call.
    * @param userName
    * @param authError true if authentication failed
    */   
   public abstract void registerAuthorization(String userName, boolean authError);
   
   /**
    * Register create channel event
    * @param userName
    * @param channelName
    * @param creationTime
    */   
   public abstract void registerChannelCreation(String userName, String channelName, Date creationTime);
   
   /**
    * Register capture of video asset
    * @param userName
    * @param assetName
    * @param creationTime
    */
   public abstract void registerVideoCapture(String userName, String assetName, Date creationTime);

   /**
    * Register sharing/uploading of asset
    * @param sharingPartner PARTNER_ constants
    * @param uploadTime 
    * @param uploadSize
    * @param uploadError true if upload failed
    */
   public abstract void registerSharing(String sharingPartner, Date uploadTime, int uploadSize, boolean uploadError);
   
   /**
    * Upload accumulated events to Data Collection server. Also attempts to upload
    * events persisted from past sessions.
    */
   public abstract void uploadEvents();
}
