/*
 * Screen for writing the tweet text that goes with the shared media and then starting one Twitter
 * transfer per item. A text watcher keeps a remaining-character count against a fixed budget, and
 * setStatus turns each state into enabled or disabled controls. A network location listener runs
 * between onResume and onPause, and the user can tap the location view to attach the latest fix.
 * startSharing reads the description, the location and the transmission flag to build the
 * trackers. Methods that touch views repost themselves to handler_ when called off its thread.
 */
package com.prividex.android.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividex.android.utils.MediaTracker;
import com.prividex.android.utils.MediaTrackerShareByTwitter;
import com.prividex.android.utils.MultiShare;
import com.prividex.common.log.Logger;
import com.prividex.common.twitter.TwitterSession;

import java.text.MessageFormat;

public class TwitterPost extends ShareDetailsScreen {
  /**
   * Appended after a non-empty description by getDescription, and counted against the budget.
   */
  private static final String TWITTER_SPACING = " ";
  /**
   * Budget for the status text, including the trailing space. getStatusAvailableCount subtracts
   * the text length from it.
   */
  private static final int TWITTER_MAX_CHARS = 100;

  /**
   * Codes handled by setStatus. Each one sets whether the text field and the share action are
   * enabled.
   */
  private static final int STATUS_OK = 0;
  private static final int STATUS_POSTING = 1;
  private static final int STATUS_ERROR_POST = 4;
  private static final int STATUS_SUCCESS = 5;
  private static final int STATUS_TOO_LONG = 6;

  /**
   * Indicator states. setLocationIndicatorStatus acts only when the state changes.
   */
  private static final int LOCATION_PENDING = 1;
  private static final int LOCATION_AVAILABLE = 2;
  private static final int LOCATION_UNAVAILABLE = 3;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The window feature has to be requested before content is set, so it comes ahead of
    // super.onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE); // No title

    super.onCreate(savedInstanceState);

    // Shows the count, or the too-long warning, for the default text before the user types
    // anything.
    setStatusCharacterCount();

    setStatus(STATUS_OK);

    locView_ = findViewById(R.id.LocationView);
    locTxt_ = (TextView)findViewById(R.id.LocationText);
    locImage_ = (ImageView)findViewById(R.id.LocationCheck);

    // locationStatus_ already starts as LOCATION_PENDING, so this call changes nothing on screen.
    setLocationIndicatorStatus(LOCATION_PENDING);

    locationManager_ = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    if (locationManager_ == null) {
      setLocationIndicatorStatus(LOCATION_UNAVAILABLE);
      Logger.e("Cannot obtain the location manager");
    } else {
      // Only the network provider is used, here and in registerForLocationUpdates. A null last fix
      // marks location unavailable until the listener reports one.
      location_ = locationManager_.getLastKnownLocation(
              LocationManager.NETWORK_PROVIDER);

      if (location_ != null) {
            setLocationIndicatorStatus(LOCATION_AVAILABLE);
            Logger.i("initial location is " + location_.getLatitude() + " / " + location_.getLongitude());
          } else {
            setLocationIndicatorStatus(LOCATION_UNAVAILABLE);
          }
    }
  }

  @Override
  protected void setScreenLayout() {
      setContentView(R.layout.twitter_description);
    statusView_ = (TextView)findViewById(R.id.ShareDescriptionField);
    setDescriptionDefaultText(statusView_);
    statusView_.addTextChangedListener(new HideWarning());
  }

  @Override
  protected String getTargetName () {
      return getResources().getString(R.string.share_target_twitter);
  }

  @Override
  protected String getTargetVerb() {
    return getResources().getString(R.string.share_target_verb_twitter);
  }

  @Override
  protected int getTargetIcon() {
    return R.drawable.g930_042_n_twitter_gray;
  }

  @Override
  protected String getSharingPartner() {
    return "TWITTER";
  }

  @Override
  protected void startSharing () {
    super.startSharing();

    // Over-long text blocks posting, and no tracker is created.
    if (getStatusAvailableCount() < 0)
    {
      setStatus(STATUS_TOO_LONG);
    }
    else
    {
      setStatus(STATUS_POSTING);

      // MultiShare receives every item before any tracker is made, so each tracker is handed the
      // complete group.
      MultiShare multiShare = new MultiShare();
      for (int i = 0; i < mediaToShare_.size(); ++i) {
        multiShare.addMedia(mediaToShare_.get(i));
      }
      TwitterSession session = com.prividex.android.settings.FlipSettings.GetInstance().getTwitterSession();
      for (int i = 0; i < mediaToShare_.size(); ++i) {
        // Every item gets the same status text.
        String status = getDescription();


        MediaTracker tracker;
        // Location is attached only when a fix exists and the user has switched transmission on
        // through the location view.
        if (location_ != null && locTransmit_)
          tracker = new MediaTrackerShareByTwitter(mediaToShare_.get(i), session, status, location_, multiShare);
        else
          tracker = new MediaTrackerShareByTwitter(mediaToShare_.get(i), session, status, multiShare);

        tracker.startTransfer();
      }
      // Set right after the loop has started every transfer. STATUS_SUCCESS returns RESULT_OK and
      // finishes the screen.
      setStatus(STATUS_SUCCESS);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // locationManager_ is null when the system service was missing, so both lifecycle hooks check
    // it. Updates are received only while the screen is in the foreground.
    if (locationManager_ != null)
      unregisterFromLocationUpdates();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (locationManager_ != null)
      registerForLocationUpdates();
  }

  @Override
  protected String getDescription () {
    // Example: "Hello" becomes "Hello " (six characters). A null or empty description gives "".
    StringBuffer result = new StringBuffer();
    String status = super.getDescription();

    if (status != null && status.length() > 0)
    {
      result.append(status);
      result.append(TWITTER_SPACING);
    }

    return result.toString();
  }

  /**
   * Before each edit the screen returns to STATUS_OK. After the edit setStatusCharacterCount
   * recounts and settles on OK or TOO_LONG.
   */
  private class HideWarning implements TextWatcher
  {
    public void afterTextChanged(Editable s) {
      setStatusCharacterCount();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      setStatus(STATUS_OK);
    }

    public void onTextChanged(CharSequence s, int start, int count, int after) {
    }
  }

  private int getStatusAvailableCount() {
    // Example: "Hello" counts as 6 characters, leaving 100 - 6 = 94. A negative result means the
    // text is too long.
    return TWITTER_MAX_CHARS - getDescription().length();
  }

  private void setStatusCharacterCount()
  {
    // Reposts itself to the handler's thread when called from another thread, because it updates
    // views.
    if (Thread.currentThread() != handler_.getLooper().getThread())
    {
      handler_.post(new Runnable () {
        public void run () {
          setStatusCharacterCount();
        }
      });
    }
    else
    {
      int left = getStatusAvailableCount();

      if (left >= 0)
      {
        String status = getResources ().getString(R.string.share_twitter_count);
        // The resource string's {0} placeholder receives the remaining count, for example 94.
        status = MessageFormat.format (status, Integer.toString(left));
        setStatusMessage(false, status);

        setStatus(STATUS_OK);
      }
      else
      {
        final String status = getResources ().getString(R.string.share_twitter_count_too_long);
        setStatusMessage(true, status);

        setStatus(STATUS_TOO_LONG);
      }
    }
  }

  private void setStatus(final int status) {
    if (Thread.currentThread() != handler_.getLooper().getThread())
    {
      handler_.post(new Runnable () {
        public void run () {
          setStatus(status);
        }
      });
    }
    else
    {
      // Codes not listed here have no effect.
      switch (status) {

        case STATUS_OK:
        {
          statusView_.setEnabled(true);
          setShareEnabled(true);
          break;
        }
        case STATUS_POSTING:
        {
          setStatusMessage(false, getResources ().getString(R.string.share_twitter_posting));
          statusView_.setEnabled(false);
          setShareEnabled(false);
          break;
        }
        case STATUS_ERROR_POST:
        {
          setStatusMessage(true, getResources ().getString(R.string.share_twitter_post_error));
          statusView_.setEnabled(true);
          setShareEnabled(true);
          break;
        }
        case STATUS_TOO_LONG:
        {
          // The field stays editable so the user can shorten the text, but sharing is disabled.
          statusView_.setEnabled(true);
          setShareEnabled(false);
          break;
        }
        case STATUS_SUCCESS:
        {
          setStatusMessage(false, getResources ().getString(R.string.share_twitter_success));
          statusView_.setEnabled(false);
          setShareEnabled(false);
          setResult(RESULT_OK);
          finish();
          break;
        }
      }
    }
  }

  private void registerForLocationUpdates() {
    try {
      // Asks for updates at most every 100 ms and after at least 1 metre of movement.
      locationManager_.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          100L,
          1,
          locationListener_);
      Logger.i("Registered for location update");
    }
    catch (IllegalArgumentException e) {
      // requestLocationUpdates throws IllegalArgumentException, for example when the provider does
      // not exist. The indicator then shows unavailable.
      Logger.i("cannot get network location", e);
      setLocationIndicatorStatus(LOCATION_UNAVAILABLE);
    }
  }

  private void unregisterFromLocationUpdates() {
    Logger.i("Unregistering from location update");
    locationManager_.removeUpdates(locationListener_);
  }

  private void setLocationIndicatorStatus(final int status) {
    if (status != locationStatus_) {
      Logger.i("location changed to status " + status);
      switch (status) {

        case LOCATION_PENDING:
          locTxt_.setText(getResources().getString(R.string.location_pending));
          break;

        case LOCATION_AVAILABLE:
          locTxt_.setText(R.string.location_available);
          // Only the available state installs the tap handler. Image level 1 shows that
          // transmission is on and level 0 that it is off.
          locView_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
              // toggle the transmission flag upon user touch on the location view.
              locTransmit_ = !locTransmit_;
              locImage_.setImageLevel((locTransmit_ ? 1 : 0));
            }
          });

          break;

        case LOCATION_UNAVAILABLE:
          locTxt_.setText(R.string.location_unavailable);
           break;
      }

      locationStatus_ = status;
    }
  }

  /**
   * Starts as PENDING, the same state onCreate first requests.
   */
  private int locationStatus_ = LOCATION_PENDING;
  private LocationManager locationManager_;
  private LocationListener locationListener_ = new MyLocationListener();
  private Handler handler_ = new Handler();
  private Location location_ = null;
  private TextView statusView_;

  // flag which indicates is the user wants to include his location in the tweet
  private boolean locTransmit_ = false;

  // GUI
  private View locView_;
  private TextView locTxt_;
  private ImageView locImage_;

  /**
   * Runs between onResume and onPause. Each new fix marks the indicator available and replaces
   * location_, which startSharing reads.
   */
  private class MyLocationListener implements LocationListener
  {
    public void onLocationChanged(final Location location) {
      // called by the LocationManager when a new location is found.
      if (location.hasAccuracy())
        Logger.i("Got location from \"" + location.getProvider() + "\" with accuracy " + location.getAccuracy());
      else
        Logger.i("Got location from \"" + location.getProvider() + "\" with NO accuracy ");

      setLocationIndicatorStatus(LOCATION_AVAILABLE);
      location_= location;
    }

    public void onProviderDisabled(String provider) {
      // required for interface, not used
    }

    public void onProviderEnabled(String provider) {
      // required for interface, not used
    }

    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
      // required for interface, not used
    }

  }

}
