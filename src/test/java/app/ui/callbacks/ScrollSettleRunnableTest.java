package app.ui.callbacks;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.beltevik.lansator.views.widgets.CustomHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The two-page pager settles on the nearer end once a scroll has stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ScrollSettleRunnableTest {

    private CustomHorizontalScrollView pager(int scrollX) {
        CustomHorizontalScrollView view = new CustomHorizontalScrollView(RuntimeEnvironment.getApplication());
        view.setSmoothScrollingEnabled(false);
        View pages = new View(view.getContext());
        pages.setMinimumWidth(2000);
        view.addView(pages, new ViewGroup.LayoutParams(2000, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 100);
        view.scrollTo(scrollX, 0);
        view.startScrollerTask();
        return view;
    }

    @Test
    public void settledNearTheStartSnapsToTheStart() {
        CustomHorizontalScrollView view = pager(400);
        assertEquals(600, view.remainingScroll);
        // still at the position of the last check: the scroll has stopped
        new ScrollSettleRunnable(view).run();
        settle(view);
        assertEquals(0, view.getScrollX());
    }

    @Test
    public void settledNearTheEndSnapsToTheEnd() {
        CustomHorizontalScrollView view = pager(600);
        new ScrollSettleRunnable(view).run();
        settle(view);
        assertEquals(1000, view.getScrollX());
    }

    @Test
    public void stillMovingChecksAgainLater() {
        CustomHorizontalScrollView view = pager(400);
        view.scrollTo(450, 0);
        new ScrollSettleRunnable(view).run();
        assertEquals(450, view.lastScrollY);
        assertEquals(450, view.getScrollX());
    }

    private static void settle(CustomHorizontalScrollView view) {
        for (int i = 0; i < 200; i++) {
            view.computeScroll();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
