/*
 * Defines a cache key exposing a string form, a digest update and UTF-8 charset.
 */
package app.request.engine.source;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface CacheKey {

    Charset CHARSET = Charset.forName("UTF-8");

    String getCacheKey();

    void updateDigest(MessageDigest md);

    @Override
    boolean equals(Object o);
}
