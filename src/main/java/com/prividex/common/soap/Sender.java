/*
 * Holds one sender's email address, an authorization token and an ordered list of Domain children,
 * and moves that data between parsed values, a binary stream and equality checks. setTreeData
 * pushes the token and the owning ViewPort down to every Domain. load and save use one fixed field
 * order (base fields, email, token, domain count, then each domain), so the two must be changed
 * together. compare checks base fields, email, domains and token in turn.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.ValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Sender extends FlipChannelObject{

  private static final String TAG_EMAIL = "email";
  
  public String authorizationToken_ = null;
  
  public String email_;
  public Vector/*<Domain>*/ domains_ = new Vector/*<Domain>*/();
  
  /**
   * Stores the token and hands the token, the viewport and this sender to each current domain, so
   * domains added after this call don't get them until it runs again.
   */
  public void setTreeData(String authorizationToken, ViewPort viewPort){
    authorizationToken_ = authorizationToken;
    for (int i = 0; i < domains_.size(); i++){
      Domain domain = (Domain)domains_.elementAt(i);
      domain.setTreeData(authorizationToken, viewPort, this);
    }
  }

  public void validateParams() throws FlipException{
    ValidationUtils.validateEmail(email_);
    
    ValidationUtils.validateVector(domains_, Domain.class, "domains");
  }

  /**
   * Only the name "email", matched case-insensitively, is taken; any other name is ignored without
   * error.
   */
  public void setValue(String name, String value) throws FlipException{
    if (TAG_EMAIL.equalsIgnoreCase(name)){
      email_ = value;
    }
  }

  public void load(DataInputStream in) throws IOException, FlipException{
    super.load(in);
    email_ = readString(in);
    authorizationToken_ = readString(in);
    
    // The count is the prefix written by save; zero leaves an empty list.
    int count = in.readInt();
    // A new list replaces the old one, so loading into a reused object doesn't append to earlier
    // domains.
    domains_ = new Vector/*<Domain>*/();
    for (int i = 0; i < count; i++){
      Domain current = new Domain();
      current.load(in);
      domains_.addElement(current);
    }
  }
  
  public void save(DataOutputStream out) throws IOException, FlipException{
    super.save(out);
    writeString(out, email_);
    writeString(out, authorizationToken_);
    
    out.writeInt(domains_.size());
    for (int i = 0; i < domains_.size(); i++){
      Domain current = (Domain)domains_.elementAt(i);
      current.save(out);
    }
  }

  public boolean compare(Object object) {
    if (!super.compare(object)){
      return false;
    }
    if (!(object instanceof Sender)){
      return false;
    }
    Sender p2 = (Sender)object;
    if (!StringUtils.compare(p2.email_, email_)){
      return false;
    }
    if (!Domain.compareVectors(p2.domains_, domains_)){
      return false;
    }
    if (!StringUtils.compare(p2.authorizationToken_, authorizationToken_)){
      return false;
    }
    return true;
  }
  
  /**
   * The comparator returns false unless both elements are Sender instances, then defers to
   * Sender.compare for the field-by-field check.
   */
  public static boolean compareVectors(Vector v1, Vector v2){
    return ValidationUtils.compareVectors(v1, v2, new ValidationUtils.IVectorComparator(){
      public boolean compare(Object o1, Object o2){
        if (!(o1 instanceof Sender)){
          return false;
        }
        if (!(o2 instanceof Sender)){
          return false;
        }
        Sender s1 = (Sender)o1;
        Sender s2 = (Sender)o2;
        return s1.compare(s2);
      }
    });
  }

}
