package com.beltevik.lansator.helpers;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.SecurityUtils;
import com.beltevik.lansator.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal analytics DB for tilts.
 */
public class TiltsDB {

    /**
     * Logging flag, read nowhere in this class.
     */
    private static final String TAG = "TiltsDB";
    private static final boolean VERBOSE = false;

    private static final String DatabaseFilepath = IOHelper.getLogDirectory()
            + File.separator + "tiltsDb.dat";

    /**
     * Created eagerly with the class. The protected constructor leaves subclasses able to make
     * further instances.
     */
    private static final TiltsDB instance = new TiltsDB();

    /**
     * Values are kept as decimal strings. set() stores String.valueOf(Integer) and get() parses it
     * back.
     */
    private Map<String, String> database = new HashMap<>();
    /**
     * Becomes true only after a successful load() or after sendDB(). A failed load leaves it
     * false, so the next export tries again.
     */
    private boolean hasLoaded = false;

    protected TiltsDB() {
    }


    /* Converts a byte array to its lowercase hex string representation. */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The byte is sign-extended to int before the shift, so the mask is needed. For b =
            // (byte) 0xF0, b >>> 4 gives 0x0FFFFFFF and the mask gives 0xF.
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalfBytes = 0;
            // Runs exactly twice: high nibble first, then low nibble. 0x3A becomes "3a".
            do {
                buf.append(halfByte <= 9 ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return buf.toString();
    }

    /**
     * @param toEncrypt : the input string to be hashed
     * @return the hex representation of the SHA-1 digest of the input string
     */
    public static String SHA1(String toEncrypt) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes every char as one byte, so length() equals the byte count.
        md.update(toEncrypt.getBytes("iso-8859-1"), 0, toEncrypt.length());
        // SHA-1 yields 20 bytes, which is 40 hex characters.
        return convertToHex(md.digest());
    }

    public static TiltsDB getInstance() {
        return instance;
    }

    /**
     * Attempts to load the deserialized hashmap from disk.
     *
     * @param filePath
     * @return the map if retrieved, null otherwise
     */
    private Map<String, Integer> loadAndReturnMap(String filePath) {
        // Stays null on any failure: missing file, failed decryption or a bad stream.
        Map<String, Integer> ret = null;
        try {
            File f = new File(filePath);
            FileInputStream fis = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            bis.read(data, 0, data.length);
            bis.close();
            // The file holds an encrypted, serialized map, so it must be decrypted before
            // deserializing.
            byte[] decryptedBytes = SecurityUtils.decryptPBE(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
            ObjectInputStream stream = new ObjectInputStream(bais);

            HashMap<String, Integer> retrieved = (HashMap<String, Integer>) stream.readObject();
            stream.close();
            fis.close();
            ret = retrieved;
        } catch (Exception e) {
            // Cant do too much here, and shouldn't happen. We can start from scratch. 
        }

        return ret;
    }

    /**
     * Appends any previously stored entries to the current databse.
     */
    private void appendTilts() {
        // Stored entries overwrite in-memory entries with the same key.
        File f = new File(DatabaseFilepath);
        if (f.exists() && f.length() > 0) {
            Map<String, Integer> existingDb = loadAndReturnMap(DatabaseFilepath);
            if (existingDb != null) {
                for (Map.Entry<String, Integer> e : existingDb.entrySet()) {
                    database.put(String.valueOf(e.getKey()),
                            String.valueOf(e.getValue()));
                }
            }
        }

        // Sets a new random hash key for this DB.
        String hash = null;
        Random r = new Random();
        try {
            // The seed is microseconds plus a random int, so each call gives a new HASH.
            long time = (System.nanoTime()) / 1000;
            hash = SHA1(String.valueOf((time + r.nextInt())));
        }
        // Should not happen! Fallback to randomization and timestamp
        catch (Exception e) {
            long time = (System.nanoTime()) / 1000;
            // This fallback stores the raw number, not a 40-char hex digest.
            hash = String.valueOf((time + r.nextInt()));
            DLog.printErrorWithStackTrace(e);
        }
        // Replaces any HASH carried over from the file.
        database.put("HASH", hash);
        // Persists the merged map, so the file always holds the union of old and new entries.
        writeToDisk(database);
    }

    private static Map<String, Integer> toMap(JSONObject object) throws JSONException {
        Map<String, Integer> map = new HashMap<String, Integer>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // getInt throws JSONException for any value that cannot be read as an int.
            Object value = object.getInt(key);

            map.put(key, (Integer) value);
        }
        return map;
    }

    /**
     * Gets the value corresponding to the key.
     *
     * @param key
     * @return value if it exists, else null
     */
    public Integer get(String key) {
        // Returns null for an absent key.
        if (database != null && database.get(key) != null)
            return Integer.parseInt(database.get(key));
        return null;
    }

    /**
     * @return the fpath of the generated json file
     */
    public String getDatabaseFilepath() {
        // Loads from disk once, lazily, before the export.
        if (!hasLoaded) {
            load();
        }

        return getJsonFilepath();
    }


    /**
     * @return the fpath of the dropped json file
     */
    public String getJsonFilepath() {
        // The export sits beside the .dat file with ".json" appended.
        String fname = DatabaseFilepath + ".json";
        try {
            File f = new File(fname);

            JSONObject jObj = new JSONObject(database.toString());
            SecurityUtils secu = new SecurityUtils();
            byte[] encryptedBytes = SecurityUtils.encryptPBE(jObj.toString().getBytes("utf-8"));

            // File layout: IV, then salt, then the encrypted json
            byte[] jsonBytes = new byte[SecurityUtils.getIV().length + SecurityUtils.getSalt().length +
                    encryptedBytes.length];
            // The buffer is sized to exactly the three parts, so the three puts fill it with no
            // gap.
            ByteBuffer wrapper = ByteBuffer.wrap(jsonBytes);

            wrapper.put(SecurityUtils.getIV(), 0, SecurityUtils.getIV().length);
            wrapper.put(SecurityUtils.getSalt(), 0, SecurityUtils.getSalt().length);
            wrapper.put(encryptedBytes, 0, encryptedBytes.length);

            SecurityUtils.saveBytesToFile(fname, jsonBytes);
        } catch (Exception e) {
            DLog.printErrorWithStackTrace(e);
        }

        // Returned even when writing failed, so the file may be missing or stale.
        return fname;
    }

    /**
     * Loads from disk.
     */
    public void load() {
        // Any failure leaves both database and hasLoaded unchanged.
        try {
            File f = new File(DatabaseFilepath);
            FileInputStream fis = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            bis.read(data, 0, data.length);
            bis.close();
            byte[] decryptedBytes = SecurityUtils.decryptPBE(data);

            ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
            ObjectInputStream stream = new ObjectInputStream(bais);

            HashMap<String, String> newDb = (HashMap<String, String>) stream.readObject();
            stream.close();
            fis.close();
            // Replaces the in-memory map, dropping entries set since the last write.
            database = newDb;
            hasLoaded = true;
        } catch (Exception e) {
        }
    }

    public void printDb() {
        DLog.d(TAG, "Tilts DB has entries: ");
        if (database != null) {
            for (Map.Entry<String, String> e : database.entrySet()) {
                if (e != null) {
                    DLog.d(TAG, "Entry key: " + e.getKey() + " value: " + e.getValue());
                }
            }
        }
    }

    /**
     * Loads and sends the database to the server
     */
    public void sendDB() {
        // Order matters. Merge and write first, then export JSON, archive, upload, and only then
        // clear.
        appendTilts();
        LogUtils.renameAndTimestampFile(IOHelper.getLogDirectory(), getDatabaseFilepath(),
                GlobalConstants.g_TILTS_ARCHIVED_FILE_EXTENSION);
        if (AppController.getInstance().isNetworkAvailable()) {
            LogUtils.uploadDbFiles(IOHelper.getLogDirectory());
        }
        //Once written on disk we want to avoid appending again and again. we don't really need 
        //what's in our app, just the fact that we've set it 
        database.clear();
        // Stops getDatabaseFilepath() from reloading the file that was just emptied.
        hasLoaded = true;
        writeToDisk(database);
    }

    /**
     * Sets the integer value for the database entry corresponding to the key.
     *
     * @param key
     * @param value
     */
    public void set(String key, Integer value) {
        // Null keys or values are ignored without notice. Nothing is written to disk here.
        if (key != null && value != null && database != null) {
            database.put(key, String.valueOf(value));
        }
    }


    public void writeToDisk(Map<String, String> objectToWrite) {
        try {
            File f = new File(DatabaseFilepath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(baos);
            // Serialized first, then encrypted. The file is fully overwritten, and failures are
            // swallowed.
            stream.writeObject(objectToWrite);

            SecurityUtils security = new SecurityUtils();
            byte[] encryptedBytes = security.encryptPBE(baos.toByteArray());

            stream.flush();
            stream.close();
            baos.close();

            FileOutputStream fous = new FileOutputStream(f);
            fous.write(encryptedBytes);
            fous.close();
        } catch (Exception e) {
        }
    }
}
