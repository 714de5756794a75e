/*
 * Runs one audio screen: it shows a track list, binds to a playback service and a download cache
 * service, and turns button, menu and list actions into service intents. The list is built
 * straight from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved
 * as a JSON file by a playlist manager service whose answers come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state returns by broadcasts to AudioServiceReceiver and by a
 * one-second position poll, and is mirrored into the seek bar, time labels, title and row states,
 * which CacheSyncTask reconciles with files on disk. Shuffle and repeat modes live in shared
 * preferences and are copied into both the screen's list and the service's list. Bindings and
 * receivers are set up in onStart and released in onStop, and the set-sound actions pass through a
 * settings step and a storage permission step before SetRingtoneService is started.
 */
package com.galrotia.lagupramukalengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio219434
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean flag = true;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it whether the parent
   * named "material" can be reached.
   */
  private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();
  /**
   * A set-sound request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm
   * sound, as used by handleSetSoundRequest. -1 means none; the field is cleared after the request
   * is carried out, refused or cancelled.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index of the track the waiting set-sound request applies to, -1 when none waits.
   * onActivityResult and onRequestPermissionsResult read it to resume the request.
   */
  private int pendingTrackIndex = -1;
  /**
   * The list this screen shows and sends to the service. It can be replaced by the manager's
   * loaded or expanded list, or by the service's own instance when onServiceConnected finds both
   * describe the same list, so code must not keep an old reference to it.
   */
  private Playlist playlist;
  /**
   * -1 until onCreate resolves the accent color through AppColors; it is later passed to
   * AppColors.getName for the fallback share text.
   */
  int accentColor = -1;
  /**
   * True while the track info dialog (id 2) is meant to be on screen; saved and restored across
   * recreation and cleared by that dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
  /**
   * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
   * and onSaveInstanceState and onCreate carry them across recreation; null and empty both hide
   * the matching row.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched behind the progress dialog (id 3). onContextItemSelected sets
   * it before showDialog(3), onPrepareDialog reads it to pick a lookup task, and it is saved under
   * "GettingTrackInfo" so onCreate knows a lookup was under way.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info lookup; cancelled by the progress dialog's cancel handler and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  private boolean retainingConfig;
  /**
   * Uri for which isNewFailure returns false, so onPrepareDialog shows the dialog for it without a
   * live-stream lookup. volatile makes writes visible across threads; it is saved under the key
   * "LastBad7Html".
   */
  volatile String lastFailedUrl;
  /**
   * One-shot autoplay of track 0, true only on a fresh launch that did not come from a
   * notification. Whichever of onServiceConnected and refreshTrackList first has both a list and a
   * service consumes it.
   */
  private boolean autoPlayOnStart;
  /**
   * Track index from the "AutoPlayTrack" launch extra, -1 when absent. It takes precedence over
   * autoPlayOnStart and is reset to -1 once looked at, whether or not playback was started.
   */
  private int autoPlayTrackIndex = -1;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private MenuItem refreshMenuItem;
  /**
   * One toast reused by showToast, so quick mode changes replace the visible message instead of
   * queueing several.
   */
  private Toast toast = null;
  // Blinks the current time label while playback is paused
  private BlinkController titleBlinker = new BlinkController(new Runnable()
  {
    // Each tick shows the label when titleBlinkOn is set and hides it otherwise, then flips the
    // flag. INVISIBLE (4) keeps the label's space so the controls do not shift; stopTitleBlink
    // sets VISIBLE again after stopping.
    @Override
    public final void run()
    {
      if (Audio219434.this.currentTimeView != null)
      {
        TextView timeView;
        if (Audio219434.this.titleBlinkOn)
        {
          timeView = Audio219434.this.currentTimeView;
          timeView.setVisibility(0);
        }
        else
        {
          timeView = Audio219434.this.currentTimeView;
          timeView.setVisibility(4);
        }
        Audio219434.this.titleBlinkOn = (!Audio219434.this.titleBlinkOn);
      }
    }
  });
  /**
   * Polls the service once a second while it plays, copying the position into the seek bar and the
   * current-time label and showing 0:00 when getPosition returns -1. It reposts itself on the seek
   * bar only while isPlaying is true, so the loop ends by itself on pause or stop and
   * refreshPlayerUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio219434.this.audioService != null)
      {
        if (Audio219434.this.seekBar != null)
        {
          int position = Audio219434.this.audioService.getPosition();
          if (position != -1)
          {
            Audio219434.this.seekBar.setProgress(position);
            Audio219434.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Audio219434.this.seekBar.setProgress(position);
            Audio219434.this.setCurrentTime("0:00");
          }
          if (Audio219434.this.audioService.isPlaying())
            Audio219434.this.seekBar.postDelayed(Audio219434.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Handles the bottom controls. Play, pause and stop take their action strings and target class
   * from the bound service, so they do nothing before onServiceConnected has run. Prev and next
   * act on the service only when it plays this screen's list; otherwise they move this list's
   * cursor and redraw the rows.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    switch (v.getId())
    {
    default:
      break;
    case R.id.play:
      if (this.audioService == null)
        return;
      // The service must hold this list before the play intent arrives, because TRACK_INDEX is
      // read as an index into it.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      // Plays the list's current row, or index 0 when there is no list; player type 0 matches the
      // value sent by onStart and the other play intents.
      playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex(): 0);
      playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
      startService(playIntent);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      return;
    case R.id.pause:
      if (this.audioService == null)
        return;
      Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
      startService(pauseIntent);
      return;
    case R.id.stop:
      if (this.audioService == null)
        return;
      Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
      startService(stopIntent);
      return;
    case R.id.prev:
      // When the service plays this list it moves to the previous track itself and reports back by
      // broadcast; otherwise only the local cursor moves and notifyDataSetChanged redraws the
      // rows.
      if (isPlayingCurrentPlaylist())
      {
        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
        startService(prevIntent);
      } else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next:
      // Same split as prev, with the local move recorded as a MANUAL advance.
      if (isPlayingCurrentPlaylist())
      {
        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(nextIntent);
      } else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.indicator_shuffle:
      // The toggle reads the stored preference rather than the playlist field, so it follows the
      // last saved choice even before a list exists.
      if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      break;
    case R.id.indicator_repeat:
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each time.
      switch (loadRepeatMode())
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Tints the shuffle button with the colors applyThemeColors computed: active for SHUFFLE, and
   * the plain shuffle drawable with the inactive tint for SEQUENTIAL and any other value. A
   * missing button is skipped.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null){
        switch (mode){
            case SEQUENTIAL:{
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
                indicatorShuffle.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default: {
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
  }

  /**
   * Applies a shuffle mode to both lists, redraws the icon, stores the mode and toasts. The local
   * list is reshuffled whenever the mode is SHUFFLE; the service's list is reshuffled on its own
   * only when there is no local list or matches reports a different list.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.matches(this.playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // commit writes synchronously, so loadShuffleMode sees the new value straight away, for
        // example when onPrepareOptionsMenu next runs.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Options-menu callers pass null, so they change the mode without a toast.
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Picks the repeat drawable and tint: the repeat-one drawable with the active tint for
   * ONE_TRACK, the repeat drawable with the active tint for ALL_TRACKS, and the repeat drawable
   * with the inactive tint for OFF and other values.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null){
        switch (mode){
            case OFF: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK:{
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorRepeat.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
  }

  /**
   * Sends the mode to the service and the local list, updates the icon and stores the name under
   * "REPEAT_MODE" for loadRepeatMode; each step is skipped when its target is null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Shows an OK/cancel dialog whose two buttons share clickListener; the listener tells them apart
   * by its which argument (-1 positive, -2 negative). cancelListener covers back presses and
   * outside taps, which press neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Null or empty messages are ignored; the toast is created on first use and only its text is
   * swapped afterwards.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the service builds for that name. CacheSyncTask uses it to check cache flags against the disk.
   */
  private boolean isFileCached(String fileName) {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  @Override
  protected boolean isParentReachable() {
    return parentActivityChecker.isReachable(this, "material");
  }

  /**
   * Builds the listening-to text for one item: the title with whichever of artist, album and year
   * are present in brackets, then the uri for remote items. Title T, artist A and album B give T
   * (A, B); with only a year Y it gives T (Y). Without a title the uri alone is used, and with
   * neither the resource is formatted with an empty string.
   */
  private String buildShareText(AudioItem audioItem)
  {
    String shareText = "";
    if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
    {
      String title = audioItem.title;
      String artist = audioItem.artist;
      String album = audioItem.album;
      String year = audioItem.year;
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      if (hasArtist || hasAlbum || hasYear)
      {
        title = title + " (";
        if (hasArtist)
        {
          title = title + artist;
          if (hasAlbum)
            title = title + ", " + album;
          if (hasYear)
            title = title + ", " + year;
        }
        else if (hasAlbum)
        {
          title = title + album;
          if (hasYear)
            title = title + ", " + year;
        }
        else if (hasYear)
        {
          title = title + year;
        }
        title = title + ")";
      }
      // Remote items add their uri after a space, so the shared text says where the audio is.
      if (audioItem.isRemote())
        title = (title.length() > 0 ? title + " " : title) + audioItem.uri;

      shareText = title;
    }
    else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
    {
      shareText = audioItem.uri;
    }
    return getString(R.string.listening_to, shareText);
  }

  /**
   * Settings.System.canWrite exists from API 23; earlier versions report true here without asking.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Remembers the request, then asks the user to open the system write-settings screen. OK starts
   * it for this package with request code 50, which onActivityResult handles by resuming the
   * request; cancel and the negative button clear the pending fields.
   */
  private void requestWriteSettingsPermission(int request, int trackIndex)
  {
    this.pendingRequestCode = request;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int id)
      {
        switch (id)
        {
        // -1 is DialogInterface.BUTTON_POSITIVE; -2 (BUTTON_NEGATIVE) and any other value fall
        // through to clearing the pending request.
        case -1:
          Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          permissionIntent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
          Audio219434.this.startActivityForResult(permissionIntent, 50);
          return;
        case -2:
        default:
        }
        Audio219434.this.pendingRequestCode = -1;
        Audio219434.this.pendingTrackIndex = -1;
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio219434.this.pendingRequestCode = -1;
        Audio219434.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * True when no TelephonyManager is returned or its phone type is not PHONE_TYPE_NONE (0). Gates
   * the ringtone context entry and the ringtone case of startSetRingtoneService.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Second permission step for setting a sound: storage write access. Without it, either a
   * rationale dialog whose OK requests the permission or a direct request is shown, and
   * onRequestPermissionsResult finishes the job from the pending fields. With it, request codes 1,
   * 2 and 3 map to sound types 1, 2 and 4 (RingtoneManager's ringtone, notification and alarm
   * types) and the service starts at once.
   */
  private void handleSetSoundRequest(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
          @Override
          public final void onClick(DialogInterface dialog, int id) {
            switch (id)
            {
            case -1:
                    // The permission request code is the set-sound request code, so
                    // onRequestPermissionsResult can tell which sound type was asked for.
                    ActivityCompat.requestPermissions(Audio219434.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio219434.this.pendingRequestCode);
              break;
            case -2:
            default:
                    Audio219434.this.pendingRequestCode = -1;
                    Audio219434.this.pendingTrackIndex = -1;
            }
          }
        }
                , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
                  Audio219434.this.pendingRequestCode = -1;
                  Audio219434.this.pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case 1:
        startSetRingtoneService(trackIndex, 1);
        break;
      case 2:
        startSetRingtoneService(trackIndex, 2);
        break;
      case 3:
        startSetRingtoneService(trackIndex, 4);
      }

      // The request is done here; clearing keeps onActivityResult from replaying it.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Checks in order that external storage is mounted, a list exists, the index is valid, the item
   * is not a live stream and, for ringtones (type 1), that the device has phone service; each
   * failure shows a toast. When all pass, SetRingtoneService gets the item, the list's folder and
   * the type, and its outcome comes back as a RINGTONE_SET or ERROR broadcast.
   */
  private void startSetRingtoneService(int trackIndex, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (audioItem != null)
        {
          if (!audioItem.type.isLiveStream())
          {
            if ((!isPhoneAvailable()) && (type == 1))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
          else
          {
            // getSoundTypeName puts the sound's display name into the message, for example the
            // alarm sound name for type 4.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
  }

  /**
   * Accepts only sound types 1, 2 and 4; any other value throws IllegalArgumentException, so
   * callers must pass mapped types and not set-sound request codes, since request code 3 would
   * throw.
   */
  private String getSoundTypeName(int type)
  {
    String name;
    switch (type)
    {
    case 1:
      name = getString(R.string.ringtone);
      break;
    case 2:
      name = getString(R.string.notification_sound);
      break;
    case 4:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Playback service, null until audioServiceConnection connects and again after onDestroy; most
   * actions check it first.
   */
  private AudioService audioService;
  /**
   * Becomes true on connect and false on disconnect or when onStop unbinds.
   */
  private boolean serviceBound = false;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Cache service set by cacheServiceConnection; cacheBound tells onStop whether it must unbind.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ProgressTracker cacheController;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * When false, onCreateOptionsMenu removes the share action.
   */
  private boolean shareMenuVisible = true;
  private CacheSyncTask cacheSyncTask;
  private PlayerType playerType = PlayerType.STREAM;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * Last text given to setTrackTitle, kept even when the view is missing. It is saved with the
   * instance state and compared with the no_track string to decide whether the title may be
   * replaced or blanked.
   */
  private String statusText;
  /**
   * Control tints; applyThemeColors replaces both before the controls are shown.
   */
  private int activeTintColor = -536870913;
  private int inactiveTintColor = -536870913;
  private int toolbarColor;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio219434_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Builds "audio_event" from the activity type name.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Stores the first fully visible row (0 when findFirstCompletelyVisibleItemPosition returns -1)
   * and, when a list exists, its playback state name and current index in this activity's private
   * preferences. refreshTrackList scrolls back to "listIndex" after a list is installed.
   */
  private void savePlaybackState() {
      if (layoutManager != null) {
          int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
          if (firstVisibleIndex == -1){
              firstVisibleIndex = 0;
          }

          SharedPreferences prefs = getPreferences(MODE_PRIVATE);
          if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              if (editor != null) {
                  editor.putInt("listIndex", firstVisibleIndex);
                  if (playlist != null) {
                      editor.putString("playerState", playlist.playbackState.name());
                      editor.putInt("currentTrack", playlist.getCurrentIndex());
                  }
                  editor.commit();
              }
          }
      }
  }

  /**
   * Asks the manager service to load the saved JSON list, passing maxAge in milliseconds; onCreate
   * passes 0 when an info lookup was under way and 86400000 (24 hours) otherwise. The answer comes
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.action.LOAD", null, this, Audio219434_PlaylistManager.class);
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219434_playlist.json");
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * True for a non-null uri that differs from lastFailedUrl; a null uri yields false, so a live
   * item without a uri goes straight to showTrackInfo with an empty result.
   */
  private boolean isNewFailure(String audioUrl)
  {
    return (audioUrl != null) && (!audioUrl.equals(this.lastFailedUrl));
  }

  /**
   * Ends the track info lookup.
   */
  static void finishTrackInfoRequest(Audio219434 activity)
  {
    // With both cleared, onSaveInstanceState no longer stores a pending item and the progress
    // dialog's cancel handler has nothing to cancel.
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
  }

  /**
   * Turns the track info texts that are not set into empty ones.
   */
  static void updateTrackInfo(Audio219434 activity)
  {
    activity.trackInfoTitle = (activity.trackInfoTitle != null) ? activity.trackInfoTitle : "";
    activity.trackInfoArtist = (activity.trackInfoArtist != null) ? activity.trackInfoArtist : "";
    activity.trackInfoAlbum = (activity.trackInfoAlbum != null) ? activity.trackInfoAlbum : "";
    activity.trackInfoYear = (activity.trackInfoYear != null) ? activity.trackInfoYear : "";
    activity.trackInfoShoutcast = (activity.trackInfoShoutcast != null) ? activity.trackInfoShoutcast : "";
    activity.trackInfoDescription = (activity.trackInfoDescription != null) ? activity.trackInfoDescription : "";
  }

  /**
   * Opens the track info dialog at its top.
   */
  static void prepareTrackInfoDialog(Audio219434 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Shows the info dialog once a lookup ends. The pending fields are cleared at once on the
   * calling thread; the dialog work is posted to the main thread, where the progress dialog (id 3)
   * is removed, the text fields are filled and dialog 2 is shown, whose onPrepareDialog copies
   * them into views.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackResult metadata)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.mainHandler != null)
      this.mainHandler.post(new Runnable(){

        @Override
        public void run() {
          Audio219434.this.removeDialog(3);String shoutcast = "";
          // An empty result is recognised by reference comparison with TrackResult.empty(); only a
          // real result builds the stream block and appends the song title.
          if ((metadata != null) && (metadata != TrackResult.empty()))
          {
            String	newLine = System.getProperty("line.separator");
            // Example: item title T and song title S give T, two line separators, then S; an empty
            // song title leaves just T.
            Audio219434.this.trackInfoTitle = (metadata.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + metadata.getSongTitle(): audioItem.title);
            // The stream block has five lines: online when status is non-zero and offline
            // otherwise, current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            StringBuilder stringBuilder = (new StringBuilder(metadata.status != 0 ? Audio219434.this.getString(R.string.metadata_status_online): Audio219434.this.getString(R.string.metadata_status_offline))).append(newLine);
            stringBuilder.append(Audio219434.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) })).append(newLine);
            stringBuilder.append(Audio219434.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) })).append(newLine);
            stringBuilder.append(Audio219434.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) })).append(newLine);
            stringBuilder.append(Audio219434.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate)}));
            shoutcast = stringBuilder.toString();
          }
          else
          {
            Audio219434.this.trackInfoTitle = audioItem.title;
          }
          Audio219434.this.trackInfoShoutcast = shoutcast;
          // Artist, album and year are emptied so onPrepareDialog hides those rows; only the
          // description is taken from the item.
          Audio219434.this.trackInfoArtist = "";
          Audio219434.this.trackInfoAlbum = "";
          Audio219434.this.trackInfoYear = "";
          Audio219434.this.trackInfoDescription = audioItem.description;

          // A fresh result opens at the top of the dialog.
          Audio219434.this.trackInfoScrollY = 0;
          Audio219434.this.showingTrackInfo = true;
          Audio219434.this.showDialog(2);
          Audio219434.this.isNewFailure(audioItem.uri);
        }
      });
  }

  private int displayRotation = -1;

  private LocalBroadcastManager broadcastManager;

  /**
   * Receives colors from the toolbar palette. A background of -1 leaves the control bar's color as
   * it is; the detail color goes to applyThemeColors, which treats -1 as a request for the theme
   * color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int detailColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(detailColor);
  }
  /**
   * Sets the active tint to the given color, or to the toolbar theme's text color when it is -1,
   * and the inactive tint from ThemeUtils.getSecondaryTextColor when a toolbar theme resolves,
   * else equal to the active one, then tints the controls. Shuffle and repeat start inactive;
   * updateShuffleIcon and updateRepeatIcon raise them for the modes in use. If detailColor is -1
   * and no toolbar theme resolves, the previous active tint is kept.
   */
  private void applyThemeColors(int detailColor)
  {
    if (detailColor == -1)
    {
      int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0)
      {
        detailColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId));
        this.activeTintColor = detailColor;
      }
    }
    else
    {
      this.activeTintColor = detailColor;
    }
    this.inactiveTintColor = this.activeTintColor;
    int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0)
    {
      this.inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId), this.activeTintColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(this.activeTintColor);
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(this.activeTintColor);
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.activeTintColor);
  }

  /**
   * Builds the screen in this order: inflates the control bar, wires the buttons, sets up the
   * list, restores saved fields, reads the autoplay extras and then gets a playlist. Binding waits
   * for onStart, so audioService is still null throughout.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Local flag, separate from the field: true when a saved info lookup was still pending, which
    // makes the load below ask for a zero max age.
    boolean showingTrackInfo = false;

    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio219434_activity_title);
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
      musicControlsStub.setInflatedId(-1);
      View musicControls = musicControlsStub.inflate();
      // If inflation yields nothing the stub is hidden (8 is View.GONE).
      if (musicControls == null)
        musicControlsStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // setHasFixedSize lets RecyclerView skip resizing itself when only the row contents change.
    this.trackList = ((RecyclerView)findViewById(R.id.recycler));
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1)
      this.accentColor = AppColors.getAccentColor(this);
    // Restores the info dialog fields, the title text and the menu flags; the keys match
    // onSaveInstanceState.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        showingTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The title is put back at once so the control bar is not blank until the service connects.
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressPendingFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay is limited to a first launch not started from a notification; a recreated screen or
    // a notification tap leaves playback as it is.
    this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
    // If the manager is not already loading, an expandable list is loaded from its JSON file and
    // the refresh action is kept, while a plain list is built straight from the resource arrays
    // with the stored modes and shown at once. While a load runs, the list arrives later by
    // broadcast, so only the flags are set and the spinner started when the manager is expanding.
    if (!Audio219434_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219434_track_types, R.array.Audio219434_track_files);
      if (this.playlistExpandable)
      {
        this.needsRefresh = true;
        loadPlaylist(this.showingTrackInfo || (showingTrackInfo) ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219434/playlist_698021_495624_219434";
        Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio219434_track_files, R.array.Audio219434_track_titles, R.array.Audio219434_track_descriptions, R.array.Audio219434_track_types);

        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = loadShuffleMode();
        trackExpander.repeatMode = loadRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        this.playlist = trackExpander.build();
        refreshTrackList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219434_track_types, R.array.Audio219434_track_files);
        // On a recreation these flags were already restored from the bundle.
        this.needsRefresh = this.playlistExpandable;
      }
      if (Audio219434_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // Theme defaults are applied now; onToolbarSwatchReady may replace them later.
    applyThemeColors(-1);
  }

  /**
   * needsRefresh keeps the refresh menu item; progressPendingFlag records a spinner requested
   * before the menu existed, which onCreateOptionsMenu then starts.
   */
  private boolean needsRefresh, progressPendingFlag;

  /**
   * True when the list comes from the manager service; onStop then saves it and onRestart reloads
   * or re-expands it.
   */
  private boolean playlistExpandable;

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Syncs the player controls with the service. When the service plays this list the seek bar is
   * enabled, sized to the duration, positioned and given a seek listener, the times are shown and
   * polling starts if playing. Otherwise the bar is disabled and the bar shows 0:00 times and
   * no_track. seekBar is looked up again each call because onStop drops it.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's now-playing text replaces the title only when none has been shown or it
          // still reads no_track, so a text set by a broadcast, such as an error, stays.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int currentPos = this.audioService.getPosition();
          String labelText = "";
          if (currentPos != -1)
          {
            this.seekBar.setProgress(currentPos);
            labelText = TimeFormatter.format(currentPos);
          }
          else
          {
            this.seekBar.setProgress(0);
            labelText = "0:00";
          }
          setCurrentTime(labelText);

          int duration = this.audioService.getDuration();
          labelText = "";
          if (duration != -1)
          {
            labelText = TimeFormatter.format(duration);
          }
          else
            labelText = "0:00";
          setTotalTime(labelText);
          // Starts the one-second poll in progressUpdater.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else {
          this.seekBar.setProgress(0);
        }
        // Only drags by the user act: the service is asked to seek only if it still plays this
        // list at that moment, while the time label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio219434.this.audioService != null))
            {
              if (Audio219434.this.isPlayingCurrentPlaylist())
                  Audio219434.this.audioService.seekTo(progress);
              Audio219434.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        // Idle state: the blink is stopped and the rows are redrawn along with the controls.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter listAdapter = this.trackList.getAdapter();
        if (listAdapter != null)
          listAdapter.notifyDataSetChanged();
      }
    }
  }
  /**
   * Reads the stored repeat mode, with OFF when nothing is stored; an unknown stored name makes
   * valueOf throw IllegalArgumentException. The fallback to the list, then the service, then OFF
   * applies only when no preferences object is returned.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPrefs();
    String modeName;
    if (prefs != null)
    {
      modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.repeatMode;
      else if (this.audioService != null)
        mode = this.audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Preferences file holding the shuffle and repeat modes, opened with mode 0 (MODE_PRIVATE).
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
  }

  /**
   * Same scheme as loadRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL when nothing is stored.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPrefs();
    String modeName;
    if (prefs != null)
    {
      modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Hands the list to the manager through its static slot and then starts the SAVE action on the
   * file name loadPlaylist reads; the slot must be filled before the intent is sent. The
   * PLAYLIST_SAVED answer is ignored by the receiver.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.action.SAVE", null, this, Audio219434_PlaylistManager.class);
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219434_playlist.json");
    Audio219434_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Hands a newly installed list to the service while keeping its place. If the service's list
   * does not match but isSameAs calls it the same list, the new list's cursor is moved to the
   * service's track, the playback state is copied and the new list is given to the service; a
   * matching list gets only the state and the hand-over. A different list returns without a
   * hand-over, and a service with no list just receives the new one.
   */
  private void syncPlaylistWithService(Playlist activityPlaylist)
  {
    if ((this.audioService != null) && (activityPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches((Object)this.playlist))
        {
          boolean canSync = servicePlaylist.isSameAs(activityPlaylist);
          if (!canSync)
            return;
          int currentPosition = servicePlaylist.getCurrentIndex();
          // Example: service index 3 holding the service's current item gives the new list index
          // 3; index -1, or another item there, leads to a search, so a uri found at index 5 gives
          // 5. An index still -1 or out of range leaves the cursor alone.
          if ((currentPosition == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentPosition), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentPosition = activityPlaylist.indexOf(currentItem);
              if (currentPosition == -1)
                currentPosition = activityPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              currentPosition = -1;
            }
          }
          if (activityPlaylist.isValidIndex(currentPosition))
            activityPlaylist.setCurrentIndex(currentPosition);
        }
        activityPlaylist.playbackState = this.audioService.getState();
      }
      // startPosition is reset to 0 each time a list is handed to the service. The service
      // therefore does not carry a resume offset over into the new list.
      this.audioService.setPlaylist(activityPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * False until the service is bound and holds this list, as judged by isSameAs; controls,
   * broadcasts and the seek bar use it to ignore playback of any other list.
   */
  private boolean isPlayingCurrentPlaylist()
  {
      return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * statusText is updated even when the view cannot be found, so the text is kept for saving; the
   * view is cached, and onStop and playTrack drop it so it is looked up again.
   */
  private void setTrackTitle(String message)
  {
    this.statusText = message;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(message);
  }

  private void setCurrentTime(String message)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null)
      this.currentTimeView.setText(message);
  }

  /**
   * Starts a CacheSyncTask that brings the cache states of the list up to date.
   */
  private void syncCache()
  {
    // Keeps one sync at a time: the previous task is cancelled with interruption and its loop
    // stops at the next isCancelled check.
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.cancel(true);
    // The task reaches the activity through its field, which must be set before execute.
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  private void startTitleBlink()
  {
    if (this.titleBlinker != null)
      this.titleBlinker.start();
  }

  /**
   * Stops only when the label exists, then forces it VISIBLE because the blink may have left it
   * hidden.
   */
  private void stopTitleBlink()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  private void setTotalTime(String message)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(message);
  }

  /**
   * Prevents a second bindService while a bind is outstanding; onStop clears it together with
   * serviceBound.
   */
  private boolean serviceBindPending = false;
  /**
   * These flags gate the set-sound and share entries in the track context menu and their handling
   * in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Created with the activity on the main thread, so work posted from lookup callbacks runs on the
   * UI thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Current phase of the time label blink, flipped by each tick of titleBlinker.
   */
  private boolean titleBlinkOn = false;

  /**
   * Asks the manager to rebuild the list from the four resource arrays. A template list with this
   * screen's id, source, modes and owner goes into the manager's static slot first; the intent
   * names the arrays, the JSON file and SAVE_AFTER_EXPANDING so the result is saved too. The
   * spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop.
   */
  private void expandPlaylist()
  {
    // The application context is used as the intent's context.
    Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219434_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio219434/playlist_698021_495624_219434";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio219434_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219434_track_files);
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219434_track_titles);
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219434_track_descriptions);
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219434_track_types);

    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219434_playlist.json");
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Builds the toolbar menu. Share is pinned as an always-shown icon unless shareMenuVisible is
   * false; refresh is kept only when needsRefresh is set, and its item is remembered for the
   * spinner, which starts now if it was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          if (item != null)
          {
              item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              item.setIcon(R.drawable.ic_share_black_24dp);
          }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needsRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPendingFlag)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets
   * progressPendingFlag so onCreateOptionsMenu starts it later. The flag is saved with the
   * instance state, so a pending spinner survives recreation.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressPendingFlag = false;
    }
    else
    {
      this.progressPendingFlag = true;
    }
  }

  /**
   * Handles toolbar and overflow actions; anything not marked handled is passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;
    String sharedText;
    Intent intent;
    switch (menuItem.getItemId())
    {
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    case R.id.goto_current_track:
      // Shows the no-current-track message whatever the playback state.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.refresh:
      // The scroll row is saved first so refreshTrackList can return to it after the expanded list
      // arrives.
      savePlaybackState();
      expandPlaylist();
      handled = true;
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Share text prefers the service's now-playing text, unless it is empty or no_track, with the
    // uri added for remote items. Without a service track it uses the list's current item through
    // buildShareText, and if still empty a text built from AppColors.getName; it is sent as a
    // text/plain ACTION_SEND intent.
    case R.id.share:
      sharedText = "";
      AudioItem audioItem;
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          sharedText = getString(R.string.listening_to, new Object[] { nowPlaying });
        audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote()))
        {
          if (sharedText.length() > 0)
            sharedText = sharedText + " ";
          sharedText = sharedText + audioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem currentItem = this.playlist.getCurrentItem();
        sharedText = buildShareText(currentItem);
      }
      if (sharedText.length() == 0)
        sharedText = getString(R.string.listening_to, new Object[] { AppColors.getName(this, this.accentColor) });
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", sharedText);
      startActivity(intent);
      handled = true;
      break;
    default:
      break;
    }

    if (!handled)
      handled = super.onOptionsItemSelected(menuItem);
    return handled;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept for a configuration change; onPause clears the mark.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the dialog and menu state that onCreate restores. The scroll offset is read from the
   * live dialog view only while it is shown, and the pending item is stored only while a lookup
   * runs.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPendingFlag);
    outState.putBoolean("NeedRefreshAction", this.needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown during a
   * lookup; cancelling it stops the task, clears the pending fields and removes the dialog so it
   * is rebuilt next time. Id 2 inflates the info layout into trackInfoView for onPrepareDialog to
   * fill; OK and cancel clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog retDialog = null;
    switch (id)
    {
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio219434.this.trackInfoTask != null)
          {
            Audio219434.this.trackInfoTask.cancel(true);
            Audio219434.this.trackInfoTask = null;
            Audio219434.this.pendingTrackItem = null;
            Audio219434.this.removeDialog(3);
          }
        }
      });

      retDialog = dialog;
      break;
    case 2:
      LayoutInflater factory = LayoutInflater.from(this);
      this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      retDialog = new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(this.trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton)
                  {
                      Audio219434.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio219434.this.showingTrackInfo = false;
            }
          }).create();
        break;
      default:
        retDialog = super.onCreateDialog(id);
        break;
    }
    return retDialog;
  }

  /**
   * Runs each time a managed dialog is shown: for id 3 it starts the lookup for pendingTrackItem,
   * for id 2 it copies the info fields into the views.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 3:
    {
      final AudioItem audioItem = this.pendingTrackItem;
      if (audioItem != null)
      {
        // Live streams use MetadataFetchTask on the uri, unless the uri equals lastFailedUrl, in
        // which case the dialog is shown at once with an empty result.
        if (audioItem.type.isLiveStream())
        {
          if (isNewFailure(audioItem.uri))
          {
            this.pendingTrackItem = audioItem;
            MetadataFetchTask asyncTask = new MetadataFetchTask(new ItemResultListener(this, audioItem));
            this.trackInfoTask = asyncTask;
            asyncTask.execute(new String[] { audioItem.uri
                    });
            return;
          }
          showTrackInfo(audioItem, TrackResult.empty());
          return;
        }
        // Other items get a TrackInfoCallback bound to this activity and the item; assets are read
        // through an asset file descriptor, everything else by uri through FileMetadataTask.
        this.pendingTrackItem = audioItem;
        TrackInfoCallback handler = new ItemTrackInfoCallback(this, audioItem);
        if (audioItem.isAsset())
        {
            AssetMetadataTask asyncTask = new AssetMetadataTask(handler);
            this.trackInfoTask = asyncTask;
            try
            {
                String fileName = audioItem.uri;
                String subfolder = (this.playlist != null) ? this.playlist.folder : null;
                // Assets sit under the list's folder when one is set: folder f and uri a.mp3 give
                // f/a.mp3.
                if ((subfolder != null) && (!"".equals(subfolder)))
                    fileName = subfolder + "/" + fileName;
                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                asyncTask.execute(new AssetFileDescriptor[] { assetFd });
                return;
            }
            catch (IOException e)
          {
            e.printStackTrace();
            // If the asset cannot be opened, the pending lookup is cleared and ItemInfoRunnable is
            // posted with the item to run on the main thread.
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.mainHandler != null) {
                this.mainHandler.post(new ItemInfoRunnable(this, audioItem));
            }
            return;
          }
        }
        FileMetadataTask fileTask = new FileMetadataTask(handler);
        this.trackInfoTask = fileTask;
        fileTask.execute(new String[] { audioItem.uri
                });
        return;
      }
      // With no pending item the progress dialog is removed, with a failure toast. The removal is
      // posted so it runs after the dialog has finished preparing.
      if (this.mainHandler != null)
        this.mainHandler.post(new TrackInfoFailureRunnable(this));
      break;
    }
    // Each optional section (artist, album, year, stream info, description) shows its heading,
    // line view and text when its field is non-empty and sets all three GONE otherwise; the title
    // falls back to track_has_no_title.
    case 2:
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
          titleTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeader != null)
            artistHeader.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeader != null)
            artistHeader.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }
        View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeader != null)
            albumHeader.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeader != null)
            albumHeader.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }
        View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeader != null)
            yearHeader.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeader != null)
            yearHeader.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }
        View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeader != null)
            shoutcastHeader.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeader != null)
            shoutcastHeader.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }
        View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeader != null)
            descriptionHeader.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The saved scroll offset is reapplied only here, where a description is present, and
            // is posted so it runs after the new text has been laid out.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio219434.this.trackInfoScrollY);
                }
              }
              );
            }
            return;
          }
        }
        else
        {
          if (descriptionHeader != null)
            descriptionHeader.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
      }
      break;
    }
  }

  /**
   * Request code 50 comes back from the system write-settings screen. If access is now granted and
   * a request is waiting, it resumes through handleSetSoundRequest, which may still ask for
   * storage access; otherwise the waiting request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 50:
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          handleSetSoundRequest(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks the radio items matching the stored modes: ONE_TRACK selects repeat_mode_single,
   * ALL_TRACKS repeat_mode_all, and OFF or any other value stays on repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu modeMenu = item.getSubMenu();
      if (modeMenu != null)
      {
        Playlist.ShuffleMode mode = loadShuffleMode();
        item = modeMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
        if (item != null)
          item.setChecked(true);
      }
    }
    Playlist.RepeatMode repeatMode;
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu modeMenu = item.getSubMenu();
      if (modeMenu != null)
      {
        repeatMode = loadRepeatMode();

        int id = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
        }

        item = modeMenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * For a manager-built list, reads the manager's last status on returning to the screen: EXPANDED
   * triggers a fresh expansion and SAVED a load accepting a copy up to 24 hours old; other
   * statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio219434_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll row and playback state each time the screen leaves the foreground.
    savePlaybackState();
    this.retainingConfig = false;
  }

  /**
   * Cancels a running lookup and clears the pending item and the service reference before the
   * superclass tears down.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
      super.onResume();
  }

  /**
   * Reconnects what onStop released: binds the playback and cache services (flag 1 is
   * BIND_AUTO_CREATE) and registers the three receivers with LocalBroadcastManager, which delivers
   * only broadcasts sent within this process. refreshPlayerUi shows the idle state until the
   * playback connection arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindPending))
    {
      this.serviceBindPending = true;
      // The bind intent carries the START action and player type 0, like the play intents.
      Intent launchIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
      launchIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
      bindService(launchIntent, this.audioServiceConnection, 1);
    }
    // Bind to the track cache; cacheServiceConnection loads this screen's cache and syncs the list
    if (!this.cacheBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
    if (this.audioServiceReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
          this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
          this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
          this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    refreshPlayerUi();
  }

  /**
   * Releases what onStart acquired: saves a manager-built list unless a save is running, cancels
   * the cache sync, unbinds both services, unregisters the receivers, drops cached views and stops
   * the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio219434_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBindPending = false;
    }
    if (this.audioServiceReceiver != null)
    {
        this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
        this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null)
    {
        this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // These views are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressPendingFlag = false;
  }

  /**
   * Playback service link. On connect it takes the service from the binder, refreshes the controls
   * and starts the blink if this list is paused. A service with no list or an empty one receives
   * this list without autoplay; a service already holding the same list lends its instance to this
   * screen and the adapter. The one-shot autoplay then runs if the service is idle.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio219434.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Audio219434.this.serviceBound = true;
      Audio219434.this.refreshPlayerUi();
      if ((Audio219434.this.audioService != null) && (Audio219434.this.isPlayingCurrentPlaylist())
          && (Audio219434.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        Audio219434.this.startTitleBlink();
      }
      if ((Audio219434.this.playlist != null) && (Audio219434.this.audioService != null))
      {
        Playlist servicePlaylist = Audio219434.this.audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          Audio219434.this.audioService.setPlaylist(Audio219434.this.playlist);
          Audio219434.this.audioService.startPosition = 0;
          Audio219434.this.audioService.setAutoPlay(false);
        }
        else if (Audio219434.this.playlist.isSameAs(servicePlaylist))
        {
          Audio219434.this.playlist = servicePlaylist;
          Audio219434.this.audioService.startPosition = 0;
          Audio219434.this.audioService.setAutoPlay(false);
          PlaylistAdapter listAdapter = (PlaylistAdapter)Audio219434.this.trackList.getAdapter();
          if (listAdapter != null)
            listAdapter.setPlaylist(servicePlaylist);
        }
        // Idle means stopped, or paused on another list; playback already under way is not
        // interrupted here.
        boolean serviceIdle = (Audio219434.this.audioService.isStopped())
            || ((Audio219434.this.audioService.isPaused()) && (!Audio219434.this.isPlayingCurrentPlaylist()));
        // Example: a launch with AutoPlayTrack 2 while the service is stopped plays track 2; if
        // the service is playing, both autoplay flags are cleared without playing.
        if (Audio219434.this.autoPlayTrackIndex >= 0)
        {
          if (serviceIdle)
          {
            Audio219434.this.playTrack(Audio219434.this.autoPlayTrackIndex);
          }
          Audio219434.this.autoPlayTrackIndex = -1;
          Audio219434.this.autoPlayOnStart = false;
        }
        else if (Audio219434.this.autoPlayOnStart)
        {
          if (serviceIdle)
          {
            Audio219434.this.playTrack(0);
          }
          Audio219434.this.autoPlayOnStart = false;
        }
      }
      // The icons follow the stored modes once the service is there.
      Audio219434.this.updateShuffleIcon(Audio219434.this.loadShuffleMode());
      Audio219434.this.updateRepeatIcon(Audio219434.this.loadRepeatMode());
    }
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio219434.this.serviceBound = false;
    }
  };

  /**
   * Cache service link: the service comes from the binder's reference,
   * switchFile("audio_cache.dat") runs before requestLoad of this screen's file, and the cache
   * sync follows. Disconnect clears cacheBound and cacheController.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder service)
      {
          Audio219434.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
          Audio219434.this.cacheBound = true;
          Audio219434.this.audioCacheService.switchFile("audio_cache.dat");
          Audio219434.this.audioCacheService.requestLoad("Audio219434_cache.dat");
          Audio219434.this.syncCache();
      }
      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
          Audio219434.this.cacheBound = false;
          Audio219434.this.cacheController = null;
      }
    };

  /**
   * Plays one track through the service. The list cursor moves even when nothing can play;
   * playback needs both an adapter item at that position and a bound service. The service gets
   * this list, then a play intent with the index; if it is not bound, the same intent is used to
   * bind, otherwise the controls refresh at once.
   */
  private void playTrack(int trackPosition) {
    AudioItem playlistItem;
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackPosition);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
    if (adapter != null)
      playlistItem = (AudioItem)adapter.getItem(trackPosition);
    else {
      playlistItem = null;
    }
    if ((playlistItem != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackPosition);
      startService(intent);
      // Dropping the cached view makes setTrackTitle look it up again.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBindPending = true;
        bindService(intent, this.audioServiceConnection, 1);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * Shows the current list: creates the adapter on first call, with this activity as its click and
   * context listener, or points the existing one at the new list. It then scrolls to the row saved
   * by savePlaybackState and consumes the one-shot autoplay under the same idle rules as
   * onServiceConnected.
   */
  private void refreshTrackList()
  {
    if (this.trackList == null)
      return;

    if (this.trackList.getAdapter() == null){
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219434);
        this.trackList.setAdapter(playlistAdapter);
    }
    else{
        PlaylistAdapter listAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        if (listAdapter != null)
            listAdapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null){
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
        }
    }
    if ((this.playlist != null) && (this.audioService != null))  {
        boolean checkCurrentPlaylist;
        if (this.autoPlayTrackIndex >= 0)
        {
          checkCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!checkCurrentPlaylist)))
            playTrack(this.autoPlayTrackIndex);
          this.autoPlayTrackIndex = -1;
          this.autoPlayOnStart = false;
        }
        else
        {
          if (!this.autoPlayOnStart)
              return;

          checkCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

          if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!checkCurrentPlaylist))){
              playTrack(0);
              this.autoPlayOnStart = false;
          }
          else {
              this.autoPlayOnStart = false;
          }
        }
    }
  }

  /**
   * The pause button shows only while the service plays this list; playback of another list leaves
   * the play button visible. The two buttons take opposite visibilities (GONE 8, VISIBLE 0).
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean shouldShowPause = (isPlaying) && (isPlayingCurrentPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (shouldShowPause)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (shouldShowPause)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id the action: 6 track info (only when
   * the item exists), 1 ringtone (also needs phone service), 2 notification sound, 3 alarm sound
   * and 4 share. onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (isPhoneAvailable()))
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationMenuEnabled)
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmMenuEnabled)
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareMenuEnabled)
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches a context action by group id, with the track index carried in the item id; id -1
   * goes to the superclass. Sound actions pass the write-settings check and then
   * handleSetSoundRequest; other groups control the playing track, reset its progress or manage
   * its cached download.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    if (trackIndex == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
        case 6:
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    // The item is set before showDialog(3) because onPrepareDialog reads it to
                    // choose the lookup.
                    pendingTrackItem = infoItem;
                    showDialog(3);
                }
            }
            break;
        case 1:
            if (ringtoneMenuEnabled) {
                // Write-settings access is checked first; without it the request waits for the
                // settings screen.
                if (canWriteSettings()) {
                    handleSetSoundRequest(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    handleSetSoundRequest(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            }
            break;
        case 3:
            if (alarmMenuEnabled){
                if (canWriteSettings()) {
                    handleSetSoundRequest(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            }
            break;
        case 4:
            if (shareMenuEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null)
                    {
                        String shareText = buildShareText(shareItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, new Object[] { AppColors.getName(this, accentColor) });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 16:
            // Pause (16) and stop (17) act only on the row the service is currently playing from
            // this list.
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
            {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;
        case 17:
            if ((audioService != null) && (playlist != null)
                    && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
            {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;
        // Group 18 rewinds: for the playing row the service seeks to 0 and the stored progress
        // becomes 0; for another row only the stored progress is reset, which needs the cache
        // service. The rows are then redrawn.
        case 18:
            if ((audioService != null) && (playlist != null))
            {
                boolean refreshState = false;
                if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))){
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    }
                    refreshState = true;
                }
                else if (audioCacheService != null){
                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    refreshState = true;
                }
                if (refreshState)
                {
                    RecyclerView.Adapter playlistAdapter = this.trackList.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        case 14:
        // Groups 14 and 15 both play the row.
        case 15:
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Group 19 deletes the cached file, directly through the bound cache service or by a
        // DELETE intent to it when unbound.
        case 19:
            if (this.playlist != null) {
                AudioItem deleteItem = this.playlist.getItem(trackIndex);
                if (deleteItem != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.delete(deleteItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling a download needs the bound cache service.
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem syncItem = playlist.getItem(trackIndex);
                if (syncItem != null) {
                    audioCacheService.cancelDownload(syncItem.uri);
                    return true;
                }
            }
            break;
        // Group 11 downloads and then plays: a PLAY intent for the service carries the index, list
        // id, manager action prefix, title and a pending load intent for the list's JSON file, and
        // is wrapped in a PendingIntent handed to the download as its autoplay intent. Live
        // streams and items that are not downloadable are skipped.
        case 11:
            if ((playlist != null))
            {
                AudioItem queueItem = playlist.getItem(trackIndex);
                if ((queueItem != null) && (queueItem.isDownloadable()) && (!queueItem.type.isLiveStream()))
                {
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                    // PendingIntents with the same request code and an equal intent are treated as
                    // one.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String displayName = queueItem.title;
                    Intent queueIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                    queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
                    queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219434_PlaylistManager.getActionPrefix());
                    if ((displayName != null) && (!displayName.isEmpty())) {
                        queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", displayName);
                    }
                    Intent loadIntent = Audio219434_PlaylistManager.createLoadIntent(this, "Audio219434_playlist.json");
                    queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, queueIntent, 0);
                    // A null PendingIntent ends the action with an error toast.
                    if (autoplayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null){
                        audioCacheService.startDownload(queueItem.uri, false, true, autoplayIntent);
                    }
                    else {
                        Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", queueItem.uri);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(serviceIntent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent.
        case 12:
            if ((playlist != null))
            {
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream())) {
                    if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", downloadItem.uri);
                        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Storage permission answers for set-sound requests 1 to 3. When granted (0), the request code
   * maps to the sound type, for example 3 to 4 for the alarm; other codes go to the superclass,
   * and the waiting request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
    case 2:
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        startSetRingtoneService(this.pendingTrackIndex, requestCode == 1 ? 1: requestCode == 2 ? 2: 4);
      }

      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reacts to playback broadcasts, but only while the service plays this screen's list. A state
   * change updates the controls, redraws the rows and restarts the cache sync; position,
   * now-playing text and error broadcasts update the seek bar and title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!isPlayingCurrentPlaylist())
        {
            return;
        }
        if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action))
        {
            String stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
            intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            // valueOf throws when the state extra is null or names no state.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            RecyclerView.Adapter listAdapter;
            switch (state){
            // Playing refreshes the whole player, which also restarts the position poll.
            case Playing:{
                refreshPlayerUi();
                updatePlayPauseButtons(true);
                stopTitleBlink();
                break;
            }
            // Stopped rewinds the display and blanks the title unless it already reads no_track.
            case Stopped:{
                if (seekBar == null)
                {
                    seekBar = ((SeekBar)findViewById(R.id.seekbar));
                }
                if (seekBar != null)
                    seekBar.setProgress(0);
                setCurrentTime("0:00");
                updatePlayPauseButtons(false);
                stopTitleBlink();
                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    setTrackTitle("");
                break;
            }
            // Preparing shows the pause button and the now-playing text and resets the position
            // display.
            case Preparing:{
                if (audioService != null)
                    setTrackTitle(audioService.getNowPlayingText());
                updatePlayPauseButtons(true);
                stopTitleBlink();
                if (seekBar != null)
                    seekBar.setProgress(0);
                setCurrentTime("0:00");
                break;
            }
            // Paused blinks the time label; the other states stop the blink.
            case Paused:{
                updatePlayPauseButtons(false);
                startTitleBlink();
                break;
            }
            default:
                break;
            }

            listAdapter = trackList.getAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
            // Rechecks cache states, since a state change moves the PLAYING, STREAMING or PAUSED
            // marks between rows.
            syncCache();
            return;
        }
        // Position updates apply only while a seek bar is cached; onStop clears it.
        if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action))
        {
            if (seekBar != null)
            {
                int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            return;
        }

        // An empty text shows no_track; a text arriving while stopped blanks a title that is not
        // no_track, matching the Stopped case.
        if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String nowPlaying = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
            if ((nowPlaying == null) || (nowPlaying.length() == 0))
            {
                nowPlaying = getString(R.string.no_track);
            }
            else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            {
                nowPlaying = "";
            }
            setTrackTitle(nowPlaying);
            return;
        }
        if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action))
            return;
        // The service's error text replaces the title.
        if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action))
        {
            String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
            if (errorMessage != null)
                setTrackTitle(errorMessage);
        }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {}
  }
  /**
   * Handles the manager's answers. LOADED and EXPANDED install its list with the stored modes,
   * sync it into the service, show it and update the icons; LOADED also saves and refreshes the
   * controls, EXPANDED stops the spinner. NOT_LOADED falls back to expanding from resources, and
   * an ERROR whose status is ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
          {
              // Decided before the list is replaced: the service follows this screen when it has
              // no list or the same list as the old one, and is then handed the new list below.
              boolean serviceFollowsPlaylist = Audio219434.this.audioService != null ? (Audio219434.this.audioService.getPlaylist() == null) || (Audio219434.this.audioService.getPlaylist().isSameAs(Audio219434.this.playlist)): false;
              Playlist.RepeatMode repeatMode = Audio219434.this.loadRepeatMode();
              Playlist.ShuffleMode shuffleMode = Audio219434.this.loadShuffleMode();
              Playlist loadedPlaylist = Audio219434_PlaylistManager.getCurrentPlaylist();
              if (loadedPlaylist != null){
                  Audio219434.this.playlist = loadedPlaylist;
                  Audio219434.this.playlist.repeatMode = repeatMode;
                  Audio219434.this.playlist.shuffleMode = shuffleMode;
                  Audio219434.this.syncPlaylistWithService(Audio219434.this.playlist);
                  Audio219434.this.refreshTrackList();
                  Audio219434.this.updateShuffleIcon(Audio219434.this.loadShuffleMode());
                  Audio219434.this.updateRepeatIcon(Audio219434.this.loadRepeatMode());
                  Audio219434.this.savePlaylist();
                  if (serviceFollowsPlaylist){
                      Audio219434.this.audioService.setPlaylist(Audio219434.this.playlist);
                      Audio219434.this.audioService.startPosition = 0;
                  }
                  Audio219434.this.refreshPlayerUi();
                  if ((Audio219434.this.audioService != null) && (Audio219434.this.isPlayingCurrentPlaylist())
                          && (Audio219434.this.audioService.getState() == AudioService.PlaybackState.Paused))
                  {
                      Audio219434.this.startTitleBlink();
                  }
              }
              return;
          }
          if ("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
          {
              Audio219434.this.expandPlaylist();
              return;
          }
          if ("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
              boolean serviceFollowsPlaylist = Audio219434.this.audioService != null ? (Audio219434.this.audioService.getPlaylist() == null) || (Audio219434.this.audioService.getPlaylist().isSameAs(Audio219434.this.playlist)): false;
              Playlist.RepeatMode repeatMode = Audio219434.this.loadRepeatMode();
              Playlist.ShuffleMode shuffleMode = Audio219434.this.loadShuffleMode();
              Playlist expandedPlaylist = Audio219434_PlaylistManager.getCurrentPlaylist();
              if (expandedPlaylist != null){
                  Audio219434.this.playlist = expandedPlaylist;
                  Audio219434.this.playlist.repeatMode = repeatMode;
                  Audio219434.this.playlist.shuffleMode = shuffleMode;
                  Audio219434.this.syncPlaylistWithService(Audio219434.this.playlist);
                  Audio219434.this.refreshTrackList();
                  Audio219434.this.updateShuffleIcon(Audio219434.this.loadShuffleMode());
                  Audio219434.this.updateRepeatIcon(Audio219434.this.loadRepeatMode());
                  if (serviceFollowsPlaylist)
                  {
                      Audio219434.this.audioService.setPlaylist(Audio219434.this.playlist);
                      Audio219434.this.audioService.startPosition = 0;
                  }
              }
              // Runs even when the manager had no list, so the spinner does not stay on.
              Audio219434.this.stopRefreshAnimation();
              return;
          }
          if ("com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
              return;
          if (!"com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager.broadcast.ERROR".equals(action))
              return;
          // An ERROR without a status is ignored; an unknown status name makes valueOf throw.
          String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
          if (statusName == null)
              return;
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
              case ERROR_SAVING:
              case ERROR_LOADING:
                  break;
              case ERROR_EXPANDING:
                  Audio219434.this.stopRefreshAnimation();
                  break;
              default:
                  break;
          }
      }
  }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

  // Reconciles the cache state of every playlist item with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>{
    /**
     * Set by syncCache before execute and read from the background thread.
     */
    Audio219434 activity;

    /**
     * Runs off the main thread and walks the list once, stopping early when cancelled. Items known
     * to the cache have their cached flag checked against disk and the streaming policy; with the
     * service bound, queued downloads may start and the PLAYING, STREAMING and PAUSED marks move
     * to the service's current item. Returns true when any state changed, so the rows are redrawn.
     */
    @Override
    protected final Boolean doInBackground(Void[] params){
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null){
        // NetworkPolicy decides whether cached files count and whether queued downloads may start.
        boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
        boolean startQueuedDownloads = NetworkPolicy.isDownloadingAllowed();
        if (activity.audioService != null){
          boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is compared instead; the match
          // result is only used together with isPlayingCurrentPlaylist.
          AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = activity.playlist.size();
          for (int iIndex = 0; iIndex < numItems && !isCancelled(); iIndex++){
            AudioItem currentPlaylistItem = activity.playlist.getItem(iIndex);
            if (currentPlaylistItem != null){
              String audioUrl = currentPlaylistItem.uri;
              boolean matchesCurrentItem = currentPlaylistItem.matches(currentAudioItem);
              if (activity.audioCacheService.isAvailable(audioUrl)){
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                // A cached flag with a missing file, or with streaming not allowed, is cleared.
                if (cacheItem.cached){
                  if ((allowStreaming && activity.isFileCached(cacheItem.fileName)) == false){
                    activity.audioCacheService.setCachedFlag(audioUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                  // A DOWNLOADED item without the flag gets the flag when the file exists and
                  // streaming is allowed, and otherwise drops back to NONE.
                  if ((allowStreaming && activity.isFileCached(cacheItem.fileName)) != false){
                    activity.audioCacheService.setCachedFlag(audioUrl, true);
                  } else {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                // With downloads allowed, a QUEUED row starts downloading if it is downloadable
                // and not a live stream. Otherwise a PLAYING or STREAMING mark on a row that is
                // not the service's current item becomes STOPPED.
                if (!startQueuedDownloads || cacheItemStatus != CacheItem.CacheState.QUEUED){
                  if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !matchesCurrentItem)){
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                } else if (currentPlaylistItem.isDownloadable()){
                  if (currentPlaylistItem.type.isLiveStream() == false){
                    activity.audioCacheService.download(currentPlaylistItem.uri);
                  }
                }
              }

              // The service's current item gets STREAMING or PLAYING while it plays and PAUSED
              // while paused.
              if (isPlayingCurrentPlaylist && matchesCurrentItem){
                if (activity.audioService.isPlaying()){
                  if (activity.audioService.isStreaming()){
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }else if (activity.audioService.isPaused()){
                  activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service only the cached-flag and DOWNLOADED repairs run; continue skips
          // rows needing no change, so changed is set only by a real repair.
          int numItems = activity.playlist.size();
          for (int iIndex = 0; iIndex < numItems && !isCancelled(); iIndex++){
            AudioItem currentPlaylistItem = activity.playlist.getItem(iIndex);
            if (currentPlaylistItem != null){
              String audioUrl = currentPlaylistItem.uri;
              if (activity.audioCacheService.isAvailable(audioUrl)){
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                if (cacheItem.cached){
                  if ((allowStreaming && activity.isFileCached(cacheItem.fileName)) == false){
                    activity.audioCacheService.setCachedFlag(audioUrl, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                  if ((allowStreaming && activity.isFileCached(cacheItem.fileName)) != false){
                    activity.audioCacheService.setCachedFlag(audioUrl, true);
                  } else {
                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }

                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null){
        AudioCacheService audioCachingService = activity.audioCacheService;
      }

      return changed;
    }

    /**
     * Runs on the main thread and redraws the rows only when the scan changed something and was
     * not cancelled.
     */
    @Override
    protected final void onPostExecute(Boolean needToRefreshList){
      if (!isCancelled() && (boolean)needToRefreshList){
        if (activity.trackList != null){
          RecyclerView.Adapter listAdapter = activity.trackList.getAdapter();
          if (listAdapter != null){
            listAdapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled(){
    }
  }
}
