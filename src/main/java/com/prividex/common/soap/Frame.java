/*
 * Holds one channel ("frame") record: its id, type, name, description, permission strings and
 * MediaInstance list, plus a token and sender details added when a tree is attached. Parsed XML
 * fills it through setValue name/value pairs, and validateParams checks it. setTreeData passes
 * tree data on to each media instance. save and load persist every field in one fixed order, and
 * compare checks all of them, while equals looks only at frameId_.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.ValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Frame extends FlipChannelObject
{
    /**
     * The tags below are matched ignoring case in setValue; any other tag name is ignored there.
     */
    public static final String TAG_MEDIA                       = "media";
    private static final String TAG_CHANNELID                  = "channelId";
    private static final String TAG_CHANNELTYPE                = "channelType";
    private static final String TAG_CHANNELNAME                = "channelName";
    private static final String TAG_CHANNELDESC                = "channelDesc";
    /**
     * The only type values validateType accepts, compared ignoring case.
     */
    public static final String TYPE_STANDARD                  = "Standard";
    public static final String TYPE_MYCHANNEL                 = "MyChannel";
    /**
     * Looked up in permissions_ with Vector.contains, so matching is exact and case-sensitive.
     */
    public static final String PERMISSION_RESHARE             = "Permission_Reshare";
    public static final String PERMISSION_BROADCAST           = "Permission_Broadcast";
    public static final String PERMISSION_DOWNLOAD           = "Permission_Download";

    /**
     * media_ holds MediaInstance objects and permissions_ holds String values; load replaces both
     * vectors.
     */
    public Vector media_ = new Vector();
    public Vector permissions_ = new Vector();
    public String frameId_;
    public String type_;
    public String name_;
    /**
     * description_ and the tree fields start as empty strings, while frameId_, type_ and name_
     * start null until set.
     */
    public String description_ = "";
    public boolean sent_;

    // tree related stuff
    public String authorizationToken_ = "";
    public String senderName_ = "";
    public String senderEmail_ = "";

    /**
     * A null domain or sender leaves the earlier sender name or email unchanged. The same data,
     * plus this frame, is then pushed to every media instance, so media loaded later do not
     * receive it.
     */
    public void setTreeData (
        String authToken, 
        ViewPort viewport, 
        Sender sender, 
        Domain domain)
    {
        authorizationToken_ = authToken;
        if (domain != null)
        {
            senderName_ = domain.senderName_;
        }
        if (sender != null)
        {
            senderEmail_ = sender.email_;
        }
        for (int i = 0; i < media_.size(); i++)
        {
            MediaInstance instance = (MediaInstance)media_.elementAt(i);
            instance.setTreeData(authToken, viewport, sender, domain, this);
        }
    }
    
    /**
     * Validate the internal data.
     * 
     * @throws FlipException Thrown if there is an invalid state or something
     *  internally invalid.
     *  
     */
    public void validateParams ()
    throws FlipException
    {
        // Checks run id, type, name, then media, and the first failure stops validation.
        ValidationUtils.validateGuid(frameId_);
        validateType(type_);
        // Only null is rejected; an empty name passes.
        if (name_ == null)
        {
            throw new FlipException(new NullPointerException("Invalid name: (null)"));
        }
        // Media checking is delegated, passing the element class and a label for messages.
        ValidationUtils.validateVector(
            media_, MediaInstance.class, 
            "media instance");
    }
    
    public boolean isMyChannel ()
    {
        return TYPE_MYCHANNEL.equalsIgnoreCase(type_);
    }
    
    /**
     * Email resharing is tied to Permission_Reshare.
     */
    public boolean canShareByEmail ()
    {
        return permissions_.contains(PERMISSION_RESHARE);
    }
    
    /**
     * Tied to Permission_Broadcast.
     */
    public boolean canSendToFacebook ()
    {
        return permissions_.contains(PERMISSION_BROADCAST);
    }
    
    
    public boolean canDownload ()
    {
    	return permissions_.contains(PERMISSION_DOWNLOAD);
    }
    
    /**
     * Null is wrapped as a NullPointerException cause, and any other value except Standard or
     * MyChannel (in any case) as an IllegalArgumentException cause; "standard" passes.
     */
    private void validateType (String type)
    throws FlipException
    {
        if (type == null)
        {
            throw new FlipException(new NullPointerException("Invalid frame type: (null)"));
        }
        if (!TYPE_STANDARD.equalsIgnoreCase(type) && !TYPE_MYCHANNEL.equalsIgnoreCase(type))
        {
            throw new FlipException(new IllegalArgumentException(
                "Invalid frame type: " + type));
        }
    }
    
    /**
     * Equality rests only on frameId_, and frameId_.equals is called directly, so a frame whose id
     * is null throws NullPointerException when compared to another frame.
     */
    @Override
    public boolean equals (Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof Frame))
        {
            return false;
        }
        Frame frame = (Frame)obj;
        return frameId_.equals(frame.frameId_);
    }


    /**
     * A repeated tag overwrites the earlier value; unknown names, including TAG_MEDIA, change
     * nothing.
     */
    @Override
    public void setValue(String name, String value)
    throws FlipException
    {
        if (TAG_CHANNELID.equalsIgnoreCase(name))
        {
            frameId_ = value;
        }
        else if (TAG_CHANNELTYPE.equalsIgnoreCase(name))
        {
            type_ = value;
        }
        else if (TAG_CHANNELNAME.equalsIgnoreCase(name))
        {
            name_ = value;
        }        
        else if (TAG_CHANNELDESC.equalsIgnoreCase(name))
        {
            description_ = value;
        }
     }
    
    /**
     * Reads fields in exactly the order save writes them: superclass data, seven strings, the sent
     * flag, a count-prefixed permission list, then a count-prefixed media list. Any change must be
     * made to both methods.
     */
    @Override
    public void load (DataInputStream input)
    throws IOException, FlipException
    {
        super.load(input);
        frameId_ = readString(input);
        type_ = readString(input);
        name_ = readString(input);
        description_ = readString(input);
        
        authorizationToken_ = readString(input);
        senderName_ = readString(input);
        senderEmail_ = readString(input);
        
        sent_ = input.readBoolean();
        // A count of 2 reads exactly two strings; the media count that follows is read only after
        // them.
        int count = input.readInt();
        permissions_ = new Vector();
        for (int i = 0; i < count; i++)
        {
            permissions_.addElement(readString(input));
        }
        count = input.readInt();
        media_ = new Vector();
        for (int i = 0; i < count; i++)
        {
            MediaInstance media = new MediaInstance();
            media.load(input);
            media_.addElement(media);
        } 
    }
    
    /**
     * Writes the superclass data first, then the frame fields, the sent flag, and both lists, each
     * preceded by its size.
     */
    @Override
    public void save (DataOutputStream output)
    throws IOException, FlipException
    {
        super.save(output);
        writeString(output, frameId_);
        writeString(output, type_);
        writeString(output, name_);
        writeString(output, description_);
        writeString(output, authorizationToken_);
        writeString(output, senderName_);
        writeString(output, senderEmail_);
        
        output.writeBoolean(sent_);
        
        output.writeInt(permissions_.size());
        for (int i = 0; i < permissions_.size(); i++)
        {
            writeString(output, (String)permissions_.elementAt(i));
        }
        output.writeInt(media_.size());
        for (int i = 0; i < media_.size(); i++)
        {
            MediaInstance media = (MediaInstance)media_.elementAt(i);
            media.save(output);
        }
    }

    /**
     * Compare the object for equality.
     * @param object The object to compare.
     * @return True if the object is identical, false if not.
     */
    @Override
    public boolean compare (Object object)
    {
        if (!super.compare(object))
        {
            return false;
        }
        if (!(object instanceof Frame))
        {
            return false;
        }
        Frame frame = (Frame)object;
        // Unlike equals, this covers every persisted field, including media (through
        // MediaInstance.compareVectors) and the sent flag.
        return 
            StringUtils.compare(frame.frameId_, frameId_) &&
            StringUtils.compare(frame.type_, type_) &&
            StringUtils.compare(frame.name_, name_) &&
            StringUtils.compare(frame.description_, description_) &&
            MediaInstance.compareVectors(frame.media_, media_) &&
            StringUtils.compareVectors(frame.permissions_, permissions_) &&
            StringUtils.compare(frame.authorizationToken_, authorizationToken_) &&
            StringUtils.compare(frame.senderName_, senderName_) &&
            StringUtils.compare(frame.senderEmail_, senderEmail_) &&
            (frame.sent_ == sent_);
    }
    
    /**
     * Compares elements pairwise with Frame.compare; any element that is not a Frame makes that
     * pair unequal.
     */
    public static boolean compareVectors (Vector v1, Vector v2)
    {
        return ValidationUtils.compareVectors(v1, v2, new ValidationUtils.IVectorComparator()
        {
            @Override
            public boolean compare(Object o1, Object o2)
            {
                if (!(o1 instanceof Frame))
                {
                    return false;
                }
                if (!(o2 instanceof Frame))
                {
                    return false;
                }
                Frame f1 = (Frame)o1;
                Frame f2 = (Frame)o2;
                return f1.compare(f2);
            }
        });
        
    }

}
