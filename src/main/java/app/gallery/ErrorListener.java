package app.gallery;

import app.net.n_2;
import app.net.s;

/**
 * Errors are ignored, and the fragment argument is not stored.
 */
public class ErrorListener implements n_2.b_2 {
    public ErrorListener(ProfileFragment fragment) {
    }

    @Override
    public void a(s error) {
    }
}
