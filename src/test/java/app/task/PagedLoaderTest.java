/*
 * Tests for PagedLoader's paging, with the loads run by hand on the test thread: each test calls
 * loadInBackground and passes its result to deliverResult, as a LoaderManager would. The provider
 * from loader() answers a one-item page named after the requested page index, and pages after the
 * first carry an error when failSecond is set.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.model2.Result;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagedLoaderTest {

    private PagedLoader<String> loader(final boolean failSecond) {
        PagedLoader<String> loader = new PagedLoader<>(RuntimeEnvironment.getApplication());
        loader.pageProvider = state -> {
            Result<String> page = new Result<>();
            page.data = new ArrayList<>(Arrays.asList("p" + state.pageIndex));
            // From index 1 on, a failing page still has data, so the test shows the data is
            // dropped because of the error.
            if (failSecond && state.pageIndex > 0) {
                page.error = new Exception("offline");
            }
            return page;
        };
        // Started as the LoaderManager starts it (a reset loader drops what it is handed), with a
        // load marked in flight so the test runs the loads itself.
        loader.loading = true;
        loader.startLoading();
        return loader;
    }

    @Test
    public void laterPagesAreAppendedAndTheIndexMovesOn() {
        PagedLoader<String> loader = loader(false);
        loader.deliverResult(loader.loadInBackground());
        loader.deliverResult(loader.loadInBackground());
        // Two good loads append p0 then p1 to the held result, and its page index moves on to 1.
        assertEquals(Arrays.asList("p0", "p1"), loader.getPage().data);
        assertEquals(1, loader.getPage().pageIndex);
    }

    @Test
    public void aFailedPageKeepsTheHeldResult() {
        PagedLoader<String> loader = loader(true);
        loader.deliverResult(loader.loadInBackground());
        Result<String> first = loader.getPage();
        loader.deliverResult(loader.loadInBackground());
        // The failed page is not merged, so the held result stays the same object, while the page
        // state's index is 1.
        assertSame(first, loader.getPage());
        assertEquals(1, loader.getPageState().getPageIndex());
    }

    @Test
    public void aLoadWithNothingNewSkipsNoPage() {
        PagedLoader<String> loader = loader(false);
        PagedLoader.PageProvider<String> pages = loader.pageProvider;
        loader.deliverResult(loader.loadInBackground());
        // a provider with nothing new returns null, as the profile's does after its first page
        loader.pageProvider = state -> null;
        loader.deliverResult(loader.loadInBackground());
        loader.pageProvider = pages;
        loader.deliverResult(loader.loadInBackground());
        // The null load leaves the index alone, so the next real load asks for p1 and not p2.
        assertEquals(Arrays.asList("p0", "p1"), loader.getPage().data);
    }
}
