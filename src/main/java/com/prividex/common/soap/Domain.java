/*
 * A FlipChannelObject holding a sender name, an authorization token and a Vector of Frame objects.
 * setTreeData pushes the token, viewport, sender and this domain down to each frame. save writes
 * the superclass fields first, then the sender name, the token, the frame count and each frame,
 * and load must read them back in exactly that order. compare checks the superclass, the type, the
 * sender name, the frames and the token.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.ValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Domain extends FlipChannelObject {

	public String senderName_;
	public String authorizationToken_ = null;
	public Vector frames_ = new Vector();

	private static final String TAG_SENDERNAME = "senderName";

	public Domain() {
		super();
	}

	/**
	 * Only frames already present receive the data, so frames added later must be given it
	 * separately.
	 */
	public void setTreeData(String authorizationToken, ViewPort viewPort, Sender sender) {
		authorizationToken_ = authorizationToken;

		for(int i = 0; i < frames_.size(); i++) {
			Frame frame = (Frame) frames_.elementAt(i);
			frame.setTreeData(authorizationToken, viewPort, sender, this);
		}
	}

	public void validateParams() throws FlipException {
		if(senderName_ == null)
			throw new FlipException(new NullPointerException("Invalid sender name: (null)"));
		// An empty name is rejected as well as a null one.
		if(senderName_.equals(""))
			throw new FlipException(new IllegalArgumentException("Invalid sender name: " + senderName_));
		// Check for invalid frames collection
		ValidationUtils.validateVector(frames_, Frame.class, "frames");
	}

	public void setValue(String id, String value) throws FlipException {

		// Only the senderName id is recognised, compared without regard to case. Any other id is
		// ignored without error.
		if(TAG_SENDERNAME.equalsIgnoreCase(id))
			senderName_ = value;
	}

	public void load(DataInputStream in) throws IOException, FlipException {
		super.load(in);

		senderName_ = readString(in);
		authorizationToken_ = readString(in);

		// The count written by save comes before the frames. A zero or negative count leaves the
		// new vector empty.
		int size = in.readInt();
		// The old vector is replaced rather than appended to, so loading twice does not duplicate
		// frames.
		frames_ = new Vector();
		for(int i = 0; i < size; i++) {
			Frame frame = new Frame();
			frame.load(in);
			frames_.addElement(frame);
		}
	}
	public void save(DataOutputStream out) throws IOException, FlipException {
		super.save(out);

		writeString(out, senderName_);
		writeString(out, authorizationToken_);

		out.writeInt(frames_.size());
		for(int i = 0; i < frames_.size(); i++) {
			Frame frame = (Frame) frames_.elementAt(i);
			frame.save(out);
		}
	}

	public boolean compare(Object object) {

		boolean result = false;

		// result starts false, and each failed check leaves it false. It becomes true only when
		// every check passes.
		if(!super.compare(object))
			result = false;
		else if(!(object instanceof Domain))
			result = false;
		else {
			Domain domain = (Domain) object;
			if(!StringUtils.compare(domain.senderName_, this.senderName_))
				result = false;
			else if(!Frame.compareVectors(domain.frames_, this.frames_))
				result = false;
			else if(!StringUtils.compare(domain.authorizationToken_, this.authorizationToken_))
				result = false;
			else
				result = true;
		}

		return result;
	}

	public static boolean compareVectors(Vector v1, Vector v2) {

		boolean result = true;

		result = ValidationUtils.compareVectors(v1, v2, new ValidationUtils.IVectorComparator() {

			public boolean compare(Object o1, Object o2) {

				boolean result = false;

				// An element that is not a Domain never compares equal to anything.
				if(!(o1 instanceof Domain))
					result = false;
				else if(!(o2 instanceof Domain))
					result = false;
				else {
					Domain d1 = (Domain) o1;
					Domain d2 = (Domain) o2;
					result = d1.compare(d2);
				}

				return result;
			}
		});

		return result;
	}
}
