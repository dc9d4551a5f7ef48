package app.gallery;

import app.net.n_2;

/**
 * Casts the response to String and keeps nothing, so a non-String response throws
 * ClassCastException.
 */
public class StringResponseListener implements n_2.c {
    public StringResponseListener(ProfileFragment fragment) {
    }

    @Override
    public void a(Object response) {
        String resp = (String) response;
    }
}
