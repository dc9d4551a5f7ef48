package app.feed2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of the log archives (LogUploader): AES/CBC with a key derived from the
 * app key and the salt. An archive is written as header (the IV), nonce (the salt), then the
 * encoded bytes; both are made once per process.
 */
public final class ByteCodec {

    public static final byte[] header = new byte[16];
    public static final byte[] nonce = new byte[8];

    static {
        SecureRandom random = new SecureRandom();
        random.nextBytes(header);
        random.nextBytes(nonce);
    }

    private ByteCodec() {
    }

    /** The whole file, or null when it can't be read. */
    public static byte[] readBytes(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return data;
        } catch (IOException e) {
            AppLog.logException(e);
            return null;
        }
    }

    public static byte[] encode(byte[] data) throws Exception {
        PBEKeySpec spec = new PBEKeySpec("PLACEHOLDER_KEY".toCharArray(), nonce, 1000, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(header));
        return cipher.doFinal(data);
    }
}
