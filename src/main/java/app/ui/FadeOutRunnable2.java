package app.ui;

/**
 * Fades out the header, footer, description and top mask views.
 */
public class FadeOutRunnable2 implements Runnable {

    public final FullscreenFragment owner;

    public FadeOutRunnable2(FullscreenFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Gradually set the views' alpha values to zero (hide them).

        owner.headerView.clearAnimation();
        owner.footerView.clearAnimation();
        owner.descriptionView.clearAnimation();
        owner.maskTopView.clearAnimation();

        // Alpha alone does not change visibility, so the views stay laid out and still receive
        // touches at alpha 0.
        owner.headerView.animate()
                .alpha(0.0f)
                .start();


        owner.descriptionView.animate()
                .alpha(0.0f)
                .start();

        owner.footerView.animate()
                .alpha(0.0f)
                .start();

        owner.maskTopView.animate()
                .alpha(0.0f)
                .start();
    }
}
