package app.util;

/**
 * Errors are ignored. No id is saved, so the next checkRegistration tries again.
 */
public final class RegistrationErrorListener implements b.b.b.n_2.b_2 {
    @Override
    public void a(b.b.b.s error) {
    }
}
