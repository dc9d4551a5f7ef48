/*
 * Produces the signed key values sent with API requests. createSignature builds a plaintext from
 * two random six-digit ids, a user-derived part and an offset time in seconds. It encrypts that
 * with encryptAes and URL-encodes the Base64 text, and buildSignedQuery appends the key version.
 * encryptKey applies the same AES step to a reversed, prefixed key. The shared Random feeds
 * randomId, while randomToken draws from Math.random.
 */
package app.api;

import android.util.Base64;

import app.feed2.AppLog;

import app.util2.StringUtil;

import com.beltevik.lansator.AppController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiCrypto {

    public static Random random = new Random();

    /**
     * nextInt(899999) returns 0 to 899998, so ids run from 100000 to 999998 and always have six
     * digits.
     */
    public static int randomId() {
        return 100000 + random.nextInt(899999);
    }

    public static String encryptKey(String key) {

        String key2;
        // Keys longer than 24 characters are cut to their first 24. For example, "abc" becomes
        // "cba" when reversed and "fycba" once prefixed.
        if (key.length() > 24) { key2 = key.substring(0, 24);} else {key2 = key;}

        String key_reverse = new StringBuilder(key2).reverse().toString();

        String key3 = StringUtil.newBuilder("fy").append(key_reverse).toString();
        String encryptedKey = null;
        try
        {
            // The key bytes come from the string in the default charset. If their length is not a
            // valid AES key size, init throws, the exception is logged, and null is returned.
            encryptedKey = encryptAes(key3, "https://blog.app.example/faq#big".getBytes());
        }
        catch (Exception e) {

            AppLog.logException(e);
        }
        return encryptedKey;
    }

    /**
     * Method to create an AES/CBC encryption of a String with a given key and an all-zero initialization vector.
     * @param valueToEnc (String that will be encrypted)
     * @param key
     * @return Encrypted and Base64 encoded String, without padding
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     * @throws NoSuchProviderException
     */
    public static String encryptAes(String valueToEnc, byte[] key) throws InvalidKeyException,
        NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        InvalidAlgorithmParameterException, UnsupportedEncodingException, NoSuchProviderException
    {

        byte[] initVector = new byte[16];

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(initVector));

        // PKCS7 padding rounds the ciphertext up to a multiple of 16 bytes; for example, 20 input
        // bytes encrypt to 32.
        byte[] encrypted = cipher.doFinal(valueToEnc.getBytes("UTF-8"));

        // Without the NO_WRAP flag, Android's Base64 inserts a line break after every 76 output
        // characters.
        return Base64.encodeToString(encrypted, Base64.NO_PADDING);
    }

    public static String randomToken()
    {
        String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int len = 24;

        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( (int) (Math.random() * 62) ) );
        return sb.toString();
    }
    
    public static String buildSignedQuery(String userToken)
    {
        // The result has the form <signature>&kv=1, written to follow a key= parameter in a query
        // string.
        return StringUtil.concatThree(ApiCrypto.createSignature(userToken), "&kv=", getVersion());
    }

    public static String getVersion()
    {
        return "1";
    }

    public static String createSignature(String userToken)
    {
        char[] chars = { 'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', '3', '2', '_', 
                'B', 'Y', 'T', 'E', '_', 'S', 'I', 'G', 'N', 'I', 'N', 'G', '_', 'K', 'E', 'Y' };
        // getBytes uses the default charset, and the resulting length must be a valid AES key size
        // for encryptAes to succeed.
        String signKey = new String(chars);
        
        String hashKey;
        if (userToken == null)
        {
            // With no caller token, the stored access token is used. If it is longer than 20
            // characters, the result is "fy6" plus its first 20 characters; otherwise a random
            // six-digit id replaces it.
            String phoneNum = AppController.getAccessToken();
            
            if (phoneNum.length() > 20)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("fy").append(6).append(phoneNum.substring(0, 20));
                hashKey = sb.toString();
            }
            else
            {
                hashKey = String.valueOf(randomId());
            }
        }
        else if (userToken.length() > 20)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("fy").append(6).append(userToken.substring(0, 20));
            hashKey = sb.toString();
        }
        else
        {
            hashKey = userToken;
        }
        
        // random id + user part, then the offset timestamp and another random id, separated by '~'
        String timeString = String.valueOf((int)(System.currentTimeMillis() / 1000L) - 617414400);
        // For example, ids 123456 and 654321 with hashKey "fy6abc" and time string 900000000 give
        // "123456fy6abc~900000000~654321". The seconds are cast to int before the subtraction.
        hashKey = StringUtil.newBuilderConcat2(randomId() + hashKey, "~").append(timeString).append("~")
                .append(randomId()).toString();
        
        String encryptedKey = null;
        try
        {
            // Any cipher failure is logged and turns the whole signature into null.
            encryptedKey = encryptAes(hashKey, signKey.getBytes());
        }
        catch (Exception e)
        {
            AppLog.logException(e);
            
            return null;
        }
        
        try
        {
            // Base64 text can contain '+', '/' and line breaks, and URL encoding escapes them so
            // the value can sit in a query string.
            encryptedKey = URLEncoder.encode(encryptedKey, "UTF-8");
        }
        catch (UnsupportedEncodingException e2) 
        {
            return null;
        }
        return encryptedKey;
    }
}
