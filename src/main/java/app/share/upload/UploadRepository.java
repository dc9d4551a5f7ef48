package app.share.upload;

import android.net.Uri;

import com.beltevik.sdk.share.LansatorShareImpl;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the running shares and the uris being uploaded, so one lansator is not uploaded twice, and
 * holds the upload settings: chunk size, parallel chunk count and the chunk executor.
 */
public class UploadRepository {
    public static UploadRepository instance;
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public final Set<LansatorShareImpl> shares = ConcurrentHashMap.newKeySet();
    public final Map<String, Boolean> uris = new ConcurrentHashMap<>();
    // Bytes per chunk request; ChunkWriter clamps its last write to it
    public int chunkSize = 262144;
    public int maxParallelCount = 3;
    public double currentSpeed;

    public static synchronized UploadRepository getInstance() {
        if (instance == null) {
            instance = new UploadRepository();
        }
        return instance;
    }

    public static Executor getExecutor() {
        return executor;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public int getMaxParallelCount() {
        return maxParallelCount;
    }

    /**
     * -1 when the share's lansator is not found, 0 when it is already uploading, 1 when registered.
     */
    public int register(LansatorShareImpl share) {
        Uri uri = share.getUri();
        if (uri == null || uri.getPath() == null || !new File(uri.getPath()).exists()) {
            return -1;
        }
        if (Boolean.TRUE.equals(uris.put(uri.getPath(), true))) {
            return 0;
        }
        shares.add(share);
        return 1;
    }

    public void unregister(LansatorShareImpl share) {
        shares.remove(share);
    }

    public void markUri(Uri uri, boolean uploading) {
        if (uri.getPath() == null) {
            return;
        }
        if (uploading) {
            uris.put(uri.getPath(), true);
        } else {
            uris.remove(uri.getPath());
        }
    }
}
