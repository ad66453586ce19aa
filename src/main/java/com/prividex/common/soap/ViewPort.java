/*
 * Root of a tree of senders, domains, frames and media instances, with an index of media keyed by
 * instance id and three lists (favorites, new videos, snapshots) that point into that index. load
 * rebuilds both sender lists and fills the index by walking each sender's domains and frames, then
 * reads the three lists as ids and resolves them through the index. save writes those lists as ids
 * only, so the senders must come first in the stream and the order must match load. setTreeData
 * passes the token and this viewport to every sender in both lists.
 */
package com.prividex.common.soap;

import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.ValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewPort extends FlipChannelObject{

  public static final String TAG_ACCOUNT = "account";
  public static final String TAG_NAMEDMEDIACOLLECTION = "NamedMediaCollection";
  public static final String TAG_MEDIACOLLECTIONS = "mediaCollections";
  public static final String TAG_RECEIVED = "received";
  
  public String authorizationToken_ = null;
  
  public Hashtable/*<String, MediaInstance>*/ media_ = new Hashtable/*<String, MediaInstance>*/(); // map of media instance id to media instance object
  
  public Vector/*<Sender>*/ senders_ = new Vector/*<Sender>*/();
  public Vector/*<Sender>*/ received_ = new Vector/*<Sender>*/();
  
  public Vector/*<MediaInstance>*/ favorites_ = new Vector/*<MediaInstance>*/();
  public Vector/*<MediaInstance>*/ newVideos_ = new Vector/*<MediaInstance>*/();
  public Vector/*<MediaInstance>*/ snapshots_ = new Vector/*<MediaInstance>*/();
  
  public void setTreeData(String authorizationToken){
    authorizationToken_ = authorizationToken;
    
    for (int i = 0; i < senders_.size(); i++){
      Sender sender = (Sender)senders_.elementAt(i);
      sender.setTreeData(authorizationToken, this);
    }
    for (int i = 0; i < received_.size(); i++){
      Sender sender = (Sender)received_.elementAt(i);
      sender.setTreeData(authorizationToken, this);
    }
  }
  
  public void validateParams() throws FlipException{
    ValidationUtils.validateVector(senders_, Sender.class, "sender");
    ValidationUtils.validateVector(received_, Sender.class, "receiver");
    
    ValidationUtils.validateVector(favorites_, MediaInstance.class, "media instance");
    ValidationUtils.validateVector(newVideos_, MediaInstance.class, "media instance");
    ValidationUtils.validateVector(snapshots_, MediaInstance.class, "media instance");
  }

  /**
   * The first instance stored under an id wins; a later one with the same id is not stored and the
   * existing object is returned, so callers can keep one shared object per id.
   */
  public MediaInstance addMedia(MediaInstance media){
    MediaInstance temp = (MediaInstance)media_.get(media.mediaInstanceId_);
    if (temp == null){
      media_.put(media.mediaInstanceId_, media);
      temp = media;
    }
    return temp;
  }
  
  /**
   * Builds a new vector on each call; element order follows Hashtable enumeration, not the order
   * in which media was added.
   */
  public Vector/*<MediaInstance>*/ getMedia(){
    Vector/*<MediaInstance>*/ vector = new Vector/*<MediaInstance>*/();
    Enumeration itr = media_.elements();
    while(itr.hasMoreElements()){
      vector.addElement(itr.nextElement());
    }
    return vector;
  }
  
  public MediaInstance getMedia(String mediaId){
    MediaInstance media = (MediaInstance)media_.get(mediaId);
    return media;
  }
  
  /**
   * Linear scan with a case-insensitive match against localUrl_; mediaUrl must be non-null because
   * equalsIgnoreCase is called on it. Returns the first match in enumeration order, or null if
   * none matches.
   */
  public MediaInstance getMediaByLocalUrl(String mediaUrl){
    Enumeration/*<MediaInstance>*/ e = media_.elements();
    while(e.hasMoreElements()){
      MediaInstance media = (MediaInstance)e.nextElement();
      if (mediaUrl.equalsIgnoreCase(media.localUrl_)){
        return media;
      }
    }
    return null;
  }

  /**
   * Accepts every name and ignores it.
   */
  public void setValue(String name, String value) throws FlipException{
  }
  
  public void load(DataInputStream in) throws IOException, FlipException{
    super.load(in);
    authorizationToken_ = readString(in);
    // The index is cleared before the senders are read because extractMedia refills it while each
    // sender loads; the id lists read below resolve only against what this pass has indexed.
    media_ = new Hashtable/*<String, MediaInstance>*/();
    
    senders_ = new Vector/*<Sender>*/();
    int count = in.readInt();
    for (int i = 0; i < count; i++){
      Sender current = new Sender();
      current.load(in);
      
      senders_.addElement(current);
      // Registers every media instance found under this sender's domains and frames.
      extractMedia(current);
    }
    
    received_ = new Vector/*<Sender>*/();
    count = in.readInt();
    for (int i = 0; i < count; i++){
      Sender current = new Sender();
      current.load(in);
      
      received_.addElement(current);
      extractMedia(current);
    }
    
    favorites_ = new Vector/*<MediaInstance>*/();
    count = in.readInt();
    for (int i = 0; i < count; i++){
      String id = readString(in);
      // An id with no entry in the index adds a null element to the list.
      MediaInstance current = getMedia(id);
      favorites_.addElement(current);
    }

    newVideos_ = new Vector/*<MediaInstance>*/();
    count = in.readInt();
    for (int i = 0; i < count; i++){
      String id = readString(in);
      MediaInstance current = getMedia(id);
      newVideos_.addElement(current);
    }

    snapshots_ = new Vector/*<MediaInstance>*/();
    count = in.readInt();
    for (int i = 0; i < count; i++){
      String id = readString(in);
      MediaInstance current = getMedia(id);
      snapshots_.addElement(current);
    }
  }

  public void save(DataOutputStream out) throws IOException, FlipException{
    super.save(out);
    writeString(out, authorizationToken_);
    
    out.writeInt(senders_.size());
    for (int i = 0; i < senders_.size(); i++){
      Sender current = (Sender)senders_.elementAt(i);
      current.save(out);
    }
    
    out.writeInt(received_.size());
    for (int i = 0; i < received_.size(); i++){
      Sender current = (Sender)received_.elementAt(i);
      current.save(out);
    }
    
    out.writeInt(favorites_.size());
    for (int i = 0; i < favorites_.size(); i++){
      MediaInstance current = (MediaInstance)favorites_.elementAt(i);
      // Only the id is written; the media objects themselves are stored inside the senders written
      // above.
      writeString(out, current.mediaInstanceId_);
    }
    
    // only media still flagged as new is persisted in the new videos list
    Vector tempNew = new Vector();
    for (int i = 0; i < newVideos_.size(); i++){
      MediaInstance current = (MediaInstance)newVideos_.elementAt(i);
      if (current.isNew_){
        tempNew.addElement(current);
      }else{
        Logger.i("Ignoring non-new media in new media container");
      }
    }
    // The count is taken from the filtered list so load reads exactly as many ids as follow;
    // newVideos_ itself is left unchanged in memory.
    out.writeInt(tempNew.size());
    for (int i = 0; i < tempNew.size(); i++){
      MediaInstance current = (MediaInstance)tempNew.elementAt(i);
      writeString(out, current.mediaInstanceId_);
    }
    
    out.writeInt(snapshots_.size());
    for (int i = 0; i < snapshots_.size(); i++){
      MediaInstance current = (MediaInstance)snapshots_.elementAt(i);
      writeString(out, current.mediaInstanceId_);
    }
  }

  public boolean compare(Object object) {
    if (!super.compare(object)){
      return false;
    }
    if (!(object instanceof ViewPort)){
      return false;
    }
    ViewPort vp = (ViewPort)object;
    if (!Sender.compareVectors(vp.senders_, senders_)){
      return false;
    }
    if (!Sender.compareVectors(vp.received_, received_)){
      return false;
    }
    if (!MediaInstance.compareVectors(vp.favorites_, favorites_)){
      return false;
    }
    if (!MediaInstance.compareVectors(vp.newVideos_, newVideos_)){
      return false;
    }
    if (!MediaInstance.compareVectors(vp.snapshots_, snapshots_)){
      return false;
    }
    if (!StringUtils.compare(vp.authorizationToken_, authorizationToken_)){
      return false;
    }
    // One index null and the other not counts as unequal; both null counts as equal and skips the
    // entry check.
    if (vp.media_ == null && media_ != null){
      return false;
    }
    if (vp.media_ != null && media_ == null){
      return false;
    }
    if (vp.media_ != null && media_ != null){
      if (vp.media_.size() != media_.size()){
        return false;
      }
      // Sizes already match, so each key of the other index is looked up here; when the key is
      // missing here o2 is null and the result rests on MediaInstance.compare with null.
      for (Enumeration itr = vp.media_.keys(); itr.hasMoreElements(); ){
        String key = (String)itr.nextElement();
        Object o1 = vp.media_.get(key);
        Object o2 = media_.get(key);
        if (!(o1 instanceof MediaInstance)){
          return false;
        }
        MediaInstance mi1 = (MediaInstance)o1;
        if (!mi1.compare(o2)){
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Walks sender to domains to frames to media, registering each through addMedia so an id seen in
   * several frames keeps the first instance.
   */
  private void extractMedia(Sender sender){
    for (int i = 0; i < sender.domains_.size(); i++){
      Domain current = (Domain)sender.domains_.elementAt(i);
      extractMedia(current);
    }
  }

  private void extractMedia(Domain domain) {
    for (int i = 0; i < domain.frames_.size(); i++){
      Frame current = (Frame)domain.frames_.elementAt(i);
      extractMedia(current);
    }
  }

  private void extractMedia(Frame frame) {
    for (int i = 0; i < frame.media_.size(); i++){
      MediaInstance current = (MediaInstance)frame.media_.elementAt(i);
      addMedia(current);
    }
  }

}
