/*
 * Keeps one process-wide table of ViewPort trees keyed by authorization token, plus a permanent
 * IMPORTS entry for locally imported media. update() starts one GetViewPortTask per token. Each
 * answer comes back through onSuccess or onFailure into completeTask, which collects results in
 * newViewPorts_. When the last one arrives, completeTask swaps the collected trees in if anything
 * changed, queues cache tasks and calls the update listener. Lookups and media lists walk
 * viewPorts_ while holding its lock. The import methods edit the IMPORTS view port's media table
 * and its new, favorite and snapshot lists, and can persist the table through a MediaProvider.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.Domain;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.Sender;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IViewPortCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ViewPorts implements FlipShareTask.ITaskListener {
	
		public static interface MediaProvider {
		public Hashtable loadMedia();
		public boolean saveMedia(Hashtable viewPort);
	}
	
	public static interface IUpdateListener {
		public void onSuccess();
		public void onFailure(Hashtable errors);
	}

	public static final String IMPORTS = "imports";
	
	/**
	 * Created lazily by getInstance without locking; removeInstance drops it so that the next call
	 * builds a fresh pool holding only IMPORTS.
	 */
	private static ViewPorts instance_;

	private Hashtable viewPorts_;
	/**
	 * Null until the first update() call; it gathers the fetched trees of the current round.
	 */
	private Hashtable newViewPorts_;
	/**
	 * Tokens whose fetch has not answered yet; the round ends when this becomes empty.
	 */
	private Vector tasks_;
	private Hashtable errors_;
	private IUpdateListener listener_;
	/**
	 * When null, completeTask swaps trees in but queues no cache tasks.
	 */
	public IViewPortCache viewPortCache_;

	public static ViewPorts getInstance() {
		if (instance_ == null)
			instance_ = new ViewPorts();
		return instance_;
	}
	
	public static void removeInstance() {
		instance_ = null;
	}
	
	/**
	 * IMPORTS is seeded here, so the import and lookup methods can cast viewPorts_.get(IMPORTS)
	 * without a null check.
	 */
	public ViewPorts() { 
		viewPorts_ = new Hashtable();
		newViewPorts_ = null;
		tasks_ = new Vector();
		errors_ = new Hashtable();
		listener_ = null;
		viewPortCache_ = null;
		ViewPort vp = new ViewPort();
		vp.authorizationToken_ = IMPORTS;		
		viewPorts_.put(IMPORTS, vp);
	}
		
	public Hashtable getViewPorts() {
		return viewPorts_;
	}
	
	/**
	 * Replaces any view port already held under the same token.
	 */
	public void setViewPort(ViewPort vp) {
		viewPorts_.put(vp.authorizationToken_, vp);
	}

	public void setCache(IViewPortCache viewPortCache) {
		viewPortCache_ = viewPortCache;
	}
	
	public IViewPortCache getCache() {	      
		return viewPortCache_;		 
	}
	
	/**
	 * Walks view ports, then senders, domains and frames, skipping senders without domains, and
	 * returns the first frame with the given id in enumeration order, or null if there is none.
	 */
	public Frame getFrameById(String frameId) {
		synchronized (viewPorts_) {
			Enumeration viewPortIt = viewPorts_.elements();
			while(viewPortIt.hasMoreElements()) {
				ViewPort vp = (ViewPort)viewPortIt.nextElement();
				Enumeration senderIt = vp.senders_.elements();
				while (senderIt.hasMoreElements()) {
					Sender s = (Sender)senderIt.nextElement();
					if (s.domains_ != null) {
						Enumeration domainIt = s.domains_.elements();
						while (domainIt.hasMoreElements()) {
							Domain d = (Domain)domainIt.nextElement();
							Enumeration frameIt = d.frames_.elements();
							while (frameIt.hasMoreElements()) {
								Frame f = (Frame)frameIt.nextElement();
								if (f.frameId_.compareTo(frameId) == 0) {
									return f;
								}
							}
						}
					}
				}
			}		
		}
		return null;
	}

	public void removeFrameById(String frameId) {
		synchronized (viewPorts_) {
			Enumeration viewPortIt = viewPorts_.elements();
			while(viewPortIt.hasMoreElements()) {
				ViewPort vp = (ViewPort)viewPortIt.nextElement();
				Enumeration senderIt = vp.senders_.elements();
				while (senderIt.hasMoreElements()) {
					Sender s = (Sender)senderIt.nextElement();
					if (s.domains_ != null) {
						Enumeration domainIt = s.domains_.elements();
						while (domainIt.hasMoreElements()) {
							Domain d = (Domain)domainIt.nextElement();
							// Collected first and removed after the frame walk, so the domain's
							// vector is not changed while it is being enumerated. If one domain
							// holds the id twice, only the last match is removed, but every domain
							// of every view port is visited.
							Frame frameToRemove = null; 
							Enumeration frameIt = d.frames_.elements();
							while (frameIt.hasMoreElements()) {
								Frame f = (Frame)frameIt.nextElement();
								if (f.frameId_.compareTo(frameId) == 0) {
									frameToRemove = f; 
								}
							}
							if(frameToRemove != null){
								d.frames_.remove(frameToRemove);
								frameToRemove = null;
							}
						}
					}
				}
			}		
		}
	}

	/**
	 * Returns true only when both tables have the same tokens (IMPORTS is ignored) and compare()
	 * says every pair is equal. For example, old {IMPORTS, A} and new {A, B} fail at B, which has
	 * no old tree.
	 */
	private boolean viewportUnchanged() {
		Iterator it = viewPorts_.keySet().iterator();
		
		while(it.hasNext()) {
			Object key = it.next();
			if (key.equals(IMPORTS)) {
				continue;
			}
			if ( !newViewPorts_.containsKey(key) ) {
				return false;
			}
		}
		
		it = newViewPorts_.keySet().iterator();
		
		while(it.hasNext()) {
			Object key = it.next();
			ViewPort oldVp = (ViewPort)viewPorts_.get(key);
			ViewPort newVp = (ViewPort)newViewPorts_.get(key);
			
			if (oldVp == null) {
				return false;
			}
			
			if (!oldVp.compare(newVp)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Fetches the view port of each token on the view port pool. Once all have answered, the new
	 * ones replace those held (IMPORTS stays; a token whose fetch failed keeps its old one) and the
	 * listener is told, with the errors by token if a fetch failed.
	 */
	public void update(Vector tokens, IUpdateListener listener) throws FlipException {
		// The round's state is reset under the lock. tasks_ is a copy, so removals never touch the
		// caller's vector.
		synchronized (viewPorts_) {
			listener_ = listener;
			newViewPorts_ = new Hashtable();
			errors_ = new Hashtable();
			tasks_ = new Vector(tokens);
		}
		// An empty token list ends the round at once: no task runs, completeTask is never reached
		// and the held trees stay as they are.
		if (tokens.isEmpty())
			listener.onSuccess();
		for (int i = 0; i < tokens.size(); i++)
			new GetViewPortTask((String)tokens.elementAt(i), this);
	}

	private void completeTask(String token, FlipException ex) {
		synchronized (viewPorts_) {
			tasks_.removeElement(token);
			if (ex != null) {
				errors_.put(token, ex);
				// A failed fetch keeps that token's old tree, so the swap below does not drop it.
				// With tokens {A, B} where B fails, the new table is {A fresh, B old}.
				if (viewPorts_.get(token) != null)
					newViewPorts_.put(token, viewPorts_.get(token));
			}
			// Answers before the last only record their result; the swap and the listener call
			// wait for the final one.
			if (!tasks_.isEmpty())
				return;
			if (!viewportUnchanged()) {
				// After clear() and putAll(), tokens absent from the round are gone, and the same
				// IMPORTS object is put back so imported media survive every update.
				Object imports = viewPorts_.get(IMPORTS);
				viewPorts_.clear();
				viewPorts_.putAll(newViewPorts_);
				viewPorts_.put(IMPORTS, imports);
				Enumeration keys = newViewPorts_.keys();
				// Each swapped-in tree gets its own cache task; a task that fails to start is
				// logged and the rest still run.
				while (viewPortCache_ != null && keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					try {
						new CacheViewPortTask(key, viewPortCache_, (ViewPort)newViewPorts_.get(key));
					} catch (FlipException e) {
						Logger.e("cannot cache view port " + key, e);
					}
				}
			}
		}
		// The listener is called outside the lock, with every error of the round keyed by token.
		if (errors_.isEmpty())
			listener_.onSuccess();
		else
			listener_.onFailure(errors_);
	}

	/** Fetches one view port on the view port pool; the task id is its token. */
	private static class GetViewPortTask extends FlipShareTask {
		/**
		 * The token is the task id, so the callbacks can cast it back to find which fetch
		 * answered. This task uses queueViewPort rather than queue.
		 */
		GetViewPortTask(String token, ITaskListener listener) throws FlipException {
			super(listener, token);
			queueViewPort();
		}

		public void run() {
			try {
				notifySuccess(FlipShareThreadPool.getInstance().service_.getViewPortTree((String)getTaskId()));
			} catch (FlipException e) {
				notifyFailure(e);
			}
		}
	}
	
	public void onFailure(Object taskId, FlipException exception) {
		String token = (String)taskId;
		completeTask(token, exception);
	}

	/**
	 * Before recording the fresh tree, this keeps items the old tree listed as new. An old new
	 * item missing from the fresh list is put back, if the fresh media table still has its id, at
	 * its old index or else at the end. Old new list [m1, m2] and fresh [m2] become [m1, m2], with
	 * m1 taken from the fresh table.
	 */
	public void onSuccess(Object taskId, Object obj) {
		String token = (String)taskId;
		Vector oldNew = null;
		ViewPort oldVp = (ViewPort)viewPorts_.get(token);
		if (oldVp != null) {
			oldNew = oldVp.newVideos_;
		}
		ViewPort vp = (ViewPort)obj;
		newViewPorts_.put(token, vp);
		if (oldNew != null) {
			for (int i=0; i<oldNew.size(); i++) {
				MediaInstance currentOld = (MediaInstance)oldNew.elementAt(i);
				if ( ! vp.newVideos_.contains(currentOld) ) {
					MediaInstance currentNew = (MediaInstance)vp.media_.get(currentOld.mediaInstanceId_);
					if (currentNew != null) {
						if (i < vp.newVideos_.size()) {
							vp.newVideos_.insertElementAt(currentNew, i);
						} else {
							vp.newVideos_.addElement(currentNew);
						}
					}
				}
			}
		}
		completeTask(token, null);
	}

	/**
	 * Marks the media as imported under the IMPORTS token and enables email and Facebook sharing
	 * before adding it.
	 */
	public boolean addImported(MediaInstance media, MediaProvider provider) {
		boolean result = false;
		
		synchronized (viewPorts_) {
			media.authorizationToken_ = IMPORTS;
			media.imported_ = true;
			media.canSendToFacebook_ = true;
			media.canShareByEmail_ = true;

			ViewPort imports = (ViewPort)viewPorts_.get(IMPORTS);
			// An id already present leaves the table unchanged and returns false, and nothing is
			// saved.
			if (imports.media_.get(media.mediaInstanceId_) == null) {
				imports.media_.put(media.mediaInstanceId_, media);
				if (media.isNew_) { 
					imports.newVideos_.addElement(media);
				}
				if (media.favorite_) { 
					imports.favorites_.addElement(media);
				}
				if (media.isImage()) { 
					imports.snapshots_.addElement(media);
				} 
				result = true;
			}

			// The table is saved only when something was added and a provider was given.
			if (result && (provider != null)) {
				saveImported(provider);
			}
			return result;
		}
	}
	
	public boolean removeImported(MediaInstance media, MediaProvider provider) {
		boolean result = false;
		
		// This check runs before the lock is taken, and nothing is changed when it throws.
		if ( ! media.imported_ ) { 
			throw new IllegalArgumentException("Media is not an imported media!");
		}
		
		synchronized(viewPorts_) {
			ViewPort imports = (ViewPort)viewPorts_.get(IMPORTS);
			if (imports.media_.get(media.mediaInstanceId_) != null) {
				imports.media_.remove(media.mediaInstanceId_);
				// List membership is decided by the flags of the object passed in, not by those of
				// the stored entry.
				if (media.isNew_) { 
					imports.newVideos_.removeElement(media);
				}
				if (media.isImage()) { 
					imports.snapshots_.removeElement(media);
				}
				if (media.favorite_) { 
					imports.favorites_.removeElement(media);
				}
				result = true;
			}

			if (result && (provider != null)) {
				saveImported(provider);
			}
			return result;
		}
	}
	  
	public void loadImported(MediaProvider provider) {
		synchronized (viewPorts_) {
			ViewPort imports = (ViewPort)viewPorts_.get(IMPORTS);
			// The provider's table replaces the current one; the three lists are then rebuilt from
			// each item's flags, in Hashtable enumeration order.
			imports.media_ = provider.loadMedia();  	
			imports.favorites_.removeAllElements();
			imports.newVideos_.removeAllElements();
			imports.snapshots_.removeAllElements();
	
			Enumeration keys = imports.media_.keys();  
	
			while(keys.hasMoreElements())  
			{  
				String key = (String)keys.nextElement();  
				MediaInstance current = (MediaInstance)imports.media_.get(key);  
				if (current.isNew_) { 
					imports.newVideos_.addElement(current);
				}
				if (current.favorite_) { 
					imports.favorites_.addElement(current);
				}
				if (current.isImage()) { 
					imports.snapshots_.addElement(current);
				}
			} 
		}
	}

	/**
	 * Returns the provider's own result; the table is handed over as it is, under the lock.
	 */
	public boolean saveImported(MediaProvider provider) {
		synchronized (viewPorts_) {
			ViewPort imports = (ViewPort)viewPorts_.get(IMPORTS);
			boolean result = provider.saveMedia(imports.media_);
			return result;  	
		}
	}
	
	/**
	 * Picks a list from each view port and filters its items for getMedia below.
	 */
	private interface IMediaGetter {
		Vector getMedia(ViewPort vp); 
		boolean allowed(MediaInstance media);
	}

	public Vector getAllMedia() {
		return getMedia(new IMediaGetter() {
			public Vector getMedia(ViewPort vp) {
				return vp.getMedia();
			}
			public boolean allowed(MediaInstance media) {
				return true;
			}
			
		});
	}

	public Vector getImported() {
		Vector vector = new Vector();
		synchronized (viewPorts_) {
			ViewPort imports = (ViewPort)viewPorts_.get(IMPORTS);
			Enumeration keys = imports.media_.keys();  
	
			while(keys.hasMoreElements()) {  
				String key = (String)keys.nextElement();  
				MediaInstance current = (MediaInstance)imports.media_.get(key);
	 			vector.addElement(current);
			}
			return vector;  	
		}
	}

	public Vector getSnapshots() {
		return getMedia(new IMediaGetter() { 
			public Vector getMedia(ViewPort vp) {
				return vp.snapshots_;
			}
			public boolean allowed(MediaInstance media) {
				return true;
			}
		});
	}

	public Vector getMovies() {
		return getMedia(new IMediaGetter() {
			public Vector getMedia(ViewPort vp) {
				return vp.getMedia();
			}
			public boolean allowed(MediaInstance media) {
				return media.isVideo();
			}
		});
	}

	public Vector getFavorites() {
		return getMedia(new IMediaGetter() { 
			public Vector getMedia(ViewPort vp) {
				return vp.favorites_;
			}
			public boolean allowed(MediaInstance media) {
				return true;
			}
		});
	}

	public Vector getDownloads() {
		return getMedia(new IMediaGetter() {
			public Vector getMedia(ViewPort vp) {
				return vp.getMedia();  
			}
			public boolean allowed(MediaInstance media) {
				return media.download_;
			}
		});
	}

	/**
	 * Media flagged as being from the user's own channel are left out of the new list.
	 */
	public Vector getNew() {
		return getMedia(new IMediaGetter() { 
			public Vector getMedia(ViewPort vp) {
				return vp.newVideos_;
			}
			public boolean allowed(MediaInstance media) {
				return !media.isMyChannel_;
			}
		});
	}

	/**
	 * Searches every view port, IMPORTS included, and returns the first match in table order, or
	 * null.
	 */
	public MediaInstance getMediaById(String id) {
		synchronized (viewPorts_) {
			Enumeration viewPortIt = viewPorts_.elements();
			while(viewPortIt.hasMoreElements()) {
				ViewPort vp = (ViewPort)viewPortIt.nextElement();
				MediaInstance media = vp.getMedia(id);
				if (media != null) {
					return media;
				}
			}		
		}
		return null;
	}
	
	public MediaInstance getMediaByLocalUrl(String url) {
		synchronized (viewPorts_) {
			Enumeration viewPortIt = viewPorts_.elements();
			while(viewPortIt.hasMoreElements()) {
				ViewPort vp = (ViewPort)viewPortIt.nextElement();
				MediaInstance media = vp.getMediaByLocalUrl(url);
				if (media != null) {
					return media;
				}
			}		
		}
		return null;
	}
	
	/**
	 * Compares local paths ignoring case; an imported item with a null localUrl_ would throw here.
	 */
	public boolean isMediaImported(String mediaPath){
		synchronized (viewPorts_) {
			ViewPort imports = (ViewPort)viewPorts_.get(IMPORTS);
			Enumeration keys = imports.media_.keys();  
	
			while(keys.hasMoreElements()) {  
				String key = (String)keys.nextElement();  
				MediaInstance current = (MediaInstance)imports.media_.get(key);
				if(current.localUrl_.toLowerCase().compareTo(mediaPath.toLowerCase()) == 0)
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Merges one chosen list from every view port, IMPORTS included, into a new vector. An item
	 * already collected is skipped before the filter is asked, so an item shared by two trees
	 * appears once.
	 */
	private Vector getMedia(IMediaGetter getter) {
		Vector vector = new Vector();
		synchronized (viewPorts_) {
			Enumeration ports = viewPorts_.elements();
			while(ports.hasMoreElements()) {
				ViewPort vp = (ViewPort)ports.nextElement();
				Vector media = getter.getMedia(vp);  
				for (int i=0; i<media.size(); i++) {  
					MediaInstance current = (MediaInstance)media.elementAt(i);  
					if ( !vector.contains(current) ) {  
	
						if(getter.allowed(current)) { 
							vector.addElement(current);
						}
					}
				}
			}		
			return vector;
		}
	}
	
	/**
	 * Returns frame names in the order each distinct frame id is first seen. Two frames with
	 * different ids but the same name both add that name.
	 */
	public Vector getSentChannels() {
		Vector ids = new Vector();
		Vector channels = new Vector();
		synchronized (viewPorts_) {
			Set keys = viewPorts_.keySet(); 
			
			Iterator keyIter = keys.iterator();
			while ( keyIter.hasNext() ) {
				String key = (String)keyIter.next();
				ViewPort vp = (ViewPort)viewPorts_.get(key);
				for (Sender sender: (Vector<Sender>) vp.senders_) {
					if (sender.domains_ == null) {
						continue;
					}
					for (Domain domain: (Vector<Domain>) sender.domains_) {
						for (Frame frame: (Vector<Frame>) domain.frames_) {
							if ( !ids.contains(frame.frameId_) ) {
								channels.add(frame.name_);
								ids.addElement(frame.frameId_);
							}
						}
					}
				}
			}
			return channels;
		}
	}
	
}
