package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of the download cache, keyed by the track's URL, in the order they were added. Each
 * entry (a CacheItem) holds a state, a pinned flag, a priority and the path of its file. Once
 * more than maxEntries are held, the oldest entry is dropped and its file deleted. The map is
 * used from the service's main thread and from the loader, saver and updater threads, so every
 * access is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Told the result of every file deletion the map does itself.
     */
    public interface EntryListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * A shared map that holds nothing; its listeners stay unset.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Name of the cache folder in the app's private files. */
    private static final String DIRECTORY = "audio_cache";

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
    EntryListener listener;
    /** Told of every change of an entry, with the entry's state after it. */
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int maxEntries, EntryListener listener)
    {
        this.maxEntries = maxEntries;
        this.listener = listener;
    }

    /**
     * The entry of key, created in state NONE when there is none; adding one may evict the oldest.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = this.entries.get(key);
        if( item == null )
        {
            item = new CacheItem();
            this.entries.put(key, item);
            this.evict();
        }
        return item;
    }

    private void evict()
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.entries.entrySet().iterator();
        while( this.entries.size() > this.maxEntries && iterator.hasNext() )
        {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();

            String path = eldest.getValue().fileName;
            File file = new File(path);
            if( path.length() > 0 && file.exists() )
            {
                boolean result = file.delete();
                if( this.listener != null )
                    this.listener.onDeleteResult(eldest.getKey(), path, result);
            }
            this.changed(eldest.getKey(), CacheItem.CacheState.NONE);
        }
    }

    private void changed(String key, CacheItem.CacheState state)
    {
        if( this.statusListener != null )
            this.statusListener.onStatusChanged(key, state);
    }

    public synchronized CacheItem lookup(String key)
    {
        CacheItem item = this.entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key)
    {
        return this.entries.containsKey(key);
    }

    /**
     * True when key has an entry with a file path; the file itself may be gone.
     */
    public synchronized boolean isInCache(String key)
    {
        CacheItem item = this.entries.get(key);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = this.entries.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        boolean isNew = !this.entries.containsKey(key);
        CacheItem item = this.obtain(key);
        if( isNew || item.state != state )
        {
            item.state = state;
            this.changed(key, state);
        }
    }

    public synchronized void setPinned(String key, boolean pinned)
    {
        boolean isNew = !this.entries.containsKey(key);
        CacheItem item = this.obtain(key);
        if( isNew || item.pinned != pinned )
        {
            item.pinned = pinned;
            this.changed(key, item.state);
        }
    }

    public synchronized void setPriority(String key, int priority)
    {
        boolean isNew = !this.entries.containsKey(key);
        CacheItem item = this.obtain(key);
        if( isNew || item.priority != priority )
        {
            item.priority = priority;
            this.changed(key, item.state);
        }
    }

    public synchronized void setPriorityWithStatus(String key, int priority, CacheItem.CacheState state)
    {
        boolean isNew = !this.entries.containsKey(key);
        CacheItem item = this.obtain(key);
        if( isNew || item.priority != priority || item.state != state )
        {
            item.priority = priority;
            item.state = state;
            this.changed(key, state);
        }
    }

    /**
     * The path of key's file, "" when it has none. The stored path or file name of an entry (its
     * CacheItem.fileName, which the screens pass) gives that entry's path too.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = this.entries.get(key);
        if( item != null )
            return item.fileName;
        if( key != null && key.length() > 0 )
        {
            for( CacheItem entry : this.entries.values() )
            {
                if( entry.fileName.length() > 0 && (entry.fileName.equals(key) || new File(entry.fileName).getName().equals(key)) )
                    return entry.fileName;
            }
        }
        return "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        boolean isNew = !this.entries.containsKey(key);
        CacheItem item = this.obtain(key);
        if( isNew || !item.fileName.equals(path) )
        {
            item.fileName = path;
            this.changed(key, item.state);
        }
    }

    /**
     * A path in getDirectory() for key's file, named after the URL ("http://host/a/song.mp3"
     * gives "song.mp3"). A name already on disk or held by another entry gets a number in front:
     * "1_song.mp3", "2_song.mp3", ...
     */
    public synchronized String allocatePath(String key)
    {
        String name = URLUtil.guessFileName(key, null, null);
        File directory = new File(this.getDirectory());
        File file = new File(directory, name);
        for( int i = 1; file.exists() || this.isUsedByOther(key, file.getAbsolutePath()); i++ )
            file = new File(directory, i + "_" + name);
        return file.getAbsolutePath();
    }

    private boolean isUsedByOther(String key, String path)
    {
        for( Map.Entry<String, CacheItem> entry : this.entries.entrySet() )
        {
            if( !entry.getKey().equals(key) && entry.getValue().fileName.equals(path) )
                return true;
        }
        return false;
    }

    /**
     * Where key's file is written while it downloads (see DownloadHelper), "" when it has no path.
     */
    public synchronized String getPartialPath(String key)
    {
        CacheItem item = this.entries.get(key);
        return item != null && item.fileName.length() > 0 ? item.fileName + DownloadHelper.PARTIAL_SUFFIX : "";
    }

    /**
     * The cache folder, "audio_cache" in the app's private files. The caller creates it.
     */
    public String getDirectory()
    {
        return new File(AndromoApplication.getAppContext().getFilesDir(), AudioCacheMap.DIRECTORY).getAbsolutePath();
    }

    /**
     * Copies other's entries into this map; where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized( other )
        {
            for( Map.Entry<String, CacheItem> entry : other.entries.entrySet() )
            {
                CacheItem copy = new CacheItem();
                copy.state = entry.getValue().state;
                copy.pinned = entry.getValue().pinned;
                copy.priority = entry.getValue().priority;
                copy.fileName = entry.getValue().fileName;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized( this )
        {
            for( Map.Entry<String, CacheItem> entry : copies.entrySet() )
            {
                this.entries.remove(entry.getKey());
                this.entries.put(entry.getKey(), entry.getValue());
                this.evict();
                this.changed(entry.getKey(), entry.getValue().state);
            }
        }
    }

    /**
     * Writes the map as JSON to filename in the app's private files. The file is replaced only
     * once it has been written whole.
     */
    public synchronized void save(Context context, String filename) throws IOException
    {
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        try
        {
            JSONArray items = new JSONArray();
            for( Map.Entry<String, CacheItem> entry : this.entries.entrySet() )
            {
                CacheItem item = entry.getValue();
                items.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("state", item.state.name())
                        .put("pinned", item.pinned)
                        .put("priority", item.priority)
                        .put("path", item.fileName));
            }
            OutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(new JSONObject().put("entries", items).toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            if( !temp.renameTo(target) )
                throw new IOException("Unable to write " + target);
        }
        catch( JSONException e )
        {
            throw new IOException("Unable to write " + filename, e);
        }
        finally
        {
            temp.delete();
        }
    }

    /**
     * Reads a map written by save, with no listeners set. A missing file throws
     * FileNotFoundException, an unreadable one IOException.
     */
    public static AudioCacheMap load(Context context, String filename, int maxEntries) throws IOException
    {
        InputStream in = context.openFileInput(filename);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for( int n = in.read(buffer); n != -1; n = in.read(buffer) )
                bytes.write(buffer, 0, n);

            AudioCacheMap map = new AudioCacheMap(maxEntries, null);
            JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
            for( int i = 0; i < items.length(); i++ )
            {
                JSONObject json = items.getJSONObject(i);
                CacheItem item = map.obtain(json.getString("key"));
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.pinned = json.getBoolean("pinned");
                item.priority = json.getInt("priority");
                item.fileName = json.getString("path");
            }
            return map;
        }
        catch( JSONException | IllegalArgumentException e )
        {
            throw new IOException("Bad cache file " + filename, e);
        }
        finally
        {
            in.close();
        }
    }
}
