package app.details;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beltevik.lansator.R;

/**
 * Two fixed pages: user details at position 0 and user description at position 1.
 */
public class DetailsPagerAdapter extends PagerAdapter {
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Must be set before the first page is created; instantiateItem uses it without a null
     * check.
     */
    public LayoutInflater inflater = null;
    /**
     * Told once both pages are attached.
     */
    public PagerListener listener = null;

    @Override
    //"instantiate item", instantiates and mounts the ui screen you want to show
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view;
        if (position == 0)
            view = (ViewGroup) this.inflater.inflate(R.layout.user_details, container, false);
        else
            view = (ViewGroup) this.inflater.inflate(R.layout.user_description, container, false);
        // The profile binds only when the container holds exactly two children, so binding waits
        // for the second page.
        container.addView(view);
        // once both pages are attached, the profile can be bound
        if (this.listener != null && container.getChildCount() == 2) {
            listener.onBound();
        }
        return view;
    }

    //"is view From Object", checks if your ui screen is associated with what you mounted
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    //"get Count", sends the amount of pages, or screens, you want to swipe
    @Override
    public int getCount() {
        return 2;
    }

    //simply removes view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    @Override
    public void finishUpdate(ViewGroup container) {

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    /**
     * No page state is saved, and the restore method ignores what it gets, so pages are always
     * inflated afresh.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    public interface PagerListener {
        void onBound();

        void onTilted(boolean success);
    }
}
