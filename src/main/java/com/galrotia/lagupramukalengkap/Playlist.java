/*
 * Keeps the tracks in list order plus an order array of list positions that is consulted only in
 * SHUFFLE mode. currentIndex always holds a list position, or -1 only for an empty list, and next
 * and previous translate it to a place in the play order and back. PlaylistExpander collects
 * AudioItems, optionally reading M3U or PLS lists over HTTP, and build turns them into a Playlist,
 * shuffling it when asked. PlaylistLoader saves a Playlist as JSON with a save time and reads it
 * back through toJson and fromJson. Both keep volatile states so another thread can watch or
 * cancel them.
 */
package com.galrotia.lagupramukalengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A playlist: its tracks, the current track, the shuffle order and the shuffle and repeat modes.
 * {@link PlaylistExpander} builds one from a screen's four resource arrays and expands its remote
 * playlist entries; {@link PlaylistLoader} saves it to a file and loads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves to another track: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Where a playlist comes from. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    /** The asset folder of the playlist's bundled tracks. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String image;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * This is not written by toJson, so a loaded playlist is always Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order: positions in items; the identity unless shuffled. */
    private int[] order;
    /**
     * setCurrentIndex refuses anything outside 0 to size-1, and next and previous only assign
     * places that exist.
     */
    private int currentIndex;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        // The list is copied, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** Runs before playlists are compared; a playlist keeps no state that needs bringing up to date. */
    public static void prepare() {
    }

    /** Whether a screen's track arrays hold a remote playlist entry that the playlist service expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // The loop stops at the shorter array, so a type without a file is ignored;
        // TrackType.parse decides which strings count as PLAYLIST.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes a track current; an index out of the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even though an empty playlist's currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Comparison uses AudioItem.matches, and the first match wins when there are
            // duplicates.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing; among equal uris the first wins.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this one: it has the same id. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id is the same as no other playlist, not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Whether the other object is this playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist)other)) {
            return false;
        }
        Playlist playlist = (Playlist)other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether both playlists play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Only the order arrays are compared, not tracks or modes, so two playlists of equal size
        // that were never shuffled always match.
        return (other != null) && Arrays.equals(order, other.order);
    }

    /** Draws a new play order, keeping the current track first. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the draw and put back at place 0. For example, with
            // four tracks and track 2 current, the order becomes 2 followed by 0, 1 and 3 in
            // random order.
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, new Random());
        // With no current track nothing is put back, and all positions are shuffled.
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        // positions holds every list position exactly once, so it fills order completely.
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /** The current track's place in the play order. */
    private int currentPlace() {
        // In SEQUENTIAL mode a place and a list position are the same; in SHUFFLE the order array
        // is searched for the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
        }
        return currentIndex;
    }

    private int trackAt(int place) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[place] : place;
    }

    /**
     * Moves to the next track in play order. A track that ended stays current with repeat one;
     * at the end of the list the first track follows with repeat all.
     *
     * @return false when there is no next track, the current one left as it is
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the same track only when it ended; a manual next still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // For example, with order {2,0,1,3} in SHUFFLE and track 1 current at place 2, next goes
        // to place 3 and so to track 3. From track 3, place 4 wraps to place 0 (track 2) only with
        // repeat all.
        int place = currentPlace() + 1;
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, the last one with repeat all.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Before place 0 it wraps to the last place only with repeat all; repeat-one has no effect
        // here.
        int place = currentPlace() - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = items.size() - 1;
        }
        currentIndex = trackAt(place);
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null value removes its key in org.json, so null fields are simply absent and
        // fromJson's optString defaults bring them back as null.
        json.put("id", id).put("folder", folder).put("title", title).put("description", description)
            .put("author", author).put("image", image).put("source", source.name())
            .put("ownerClassName", ownerClassName).put("shuffleMode", shuffleMode.name())
            .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
            .put("order", new JSONArray(order));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                .put("description", item.description).put("artist", item.artist)
                .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return json.put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null), items);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.image = json.optString("image", null);
        // source, shuffleMode and repeatMode are required in the same way.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("order");
        // An order of the wrong length is ignored, leaving the identity order the constructor
        // built.
        if (order.length() == items.size()) {
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
        }
        // An index outside the list is ignored, leaving currentIndex at 0, or at -1 for an empty
        // list.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist: from a screen's four resource arrays, or from arrays whose remote
     * playlist entries it expands into their tracks.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String image;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        /**
         * id and folder start null here; build can still derive folder from an id set later.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds the tracks of a screen's four resource arrays as they are. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId), false);
            return this;
        }

        /**
         * Adds the tracks of the four arrays, replacing each remote playlist entry by the tracks it
         * lists; an entry that cannot be read is left out. {@link #cancel()} stops it between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander becomes RUNNING, so one cancelled before the call stays
            // CANCELLED and addTracks adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            addTracks(files, titles, descriptions, trackTypes, true);
            // A cancel during the run leaves CANCELLED rather than FINISHED, and the tracks added
            // so far remain.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes,
                               boolean expand) {
            // Cancel is checked once per entry, so an entry whose remote list is being read is
            // finished first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Short title and description arrays give empty strings, and a missing type passes
                // null to TrackType.parse.
                String title = (i < titles.length) ? titles[i] : "";
                String description = (i < descriptions.length) ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.parse((i < trackTypes.length) ? trackTypes[i] : null);
                if (expand && (type == AudioItem.TrackType.PLAYLIST)) {
                    try {
                        // The listed tracks take the entry's description, not its title.
                        items.addAll(readRemotePlaylist(files[i], description));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(title, files[i], description, type));
                }
            }
        }

        /** Reads the tracks an M3U or PLS playlist at a url lists. */
        private static List<AudioItem> readRemotePlaylist(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // The 10-second connect and read timeouts bound the wait, since the read runs on the
            // calling thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // An error status makes getInputStream throw IOException, which addTracks catches.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An M3U #EXTINF line names the next url; for example, #EXTINF:-1,Radio One
                    // names the following url Radio One.
                    if (line.startsWith("#EXTINF:") && line.contains(",")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.startsWith("Title") && line.contains("=")) {
                        title = line.substring(line.indexOf('=') + 1).trim();
                    } else if (line.startsWith("File") && line.contains("=")) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    // Only http(s) lines become URL tracks; comments, blank lines and relative
                    // paths are skipped.
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        String name = (title != null) ? title : line.substring(line.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(name, line, description, AudioItem.TrackType.URL));
                        // The title is cleared after one use, so it never names a second url.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public void cancel() {
            // The state is volatile, so a cancel from another thread is seen by the running loop
            // at its next entry.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public Playlist build() {
            String playlistFolder = folder;
            // An explicit folder wins; otherwise the part of the id before the first slash is
            // used, e.g. id music/favourites gives folder music.
            if ((playlistFolder == null) && (id != null) && id.contains("/")) {
                // A screen's playlist id is its asset folder, a slash and the playlist's name.
                playlistFolder = id.substring(0, id.indexOf('/'));
            }
            // The Playlist copies items, so the expander's list can change afterwards without
            // affecting it.
            Playlist playlist = new Playlist(id, playlistFolder, items);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The shuffle runs after the constructor made track 0 current, so track 0 stays first
            // in the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to a file of the app's files folder and loads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile, so another thread can set CANCELLED or read progress while a load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads a saved playlist; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // LOADING is set before the file opens, so isRunning is true for the whole read.
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            try (InputStream in = new FileInputStream(file)) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // The file is read and parsed before this check, so a cancel during the read keeps
                // the previous playlist and leaves the state CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                // A missing file is rethrown as itself, unlike parse errors, so callers can tell a
                // file never saved from an unreadable one.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown enum name.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** Writes the playlist with the time it is saved. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // FileOutputStream truncates an existing file, so each save replaces the previous one.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // The time is taken just before writing and is what a later load reports in
                // timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved " + filename, e);
            }
        }

        /** The playlist that was loaded, or null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isRunning() {
            return (state == LoaderState.LOADING) || (state == LoaderState.SAVING);
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
