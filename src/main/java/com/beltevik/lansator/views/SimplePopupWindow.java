package com.beltevik.lansator.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

/**
 * Popup showing a list in a RecyclerView backed by a FastAdapter. The layout must contain a view
 * with android.R.id.title for withTitle and withTitleVisible.
 */
public class SimplePopupWindow<Item extends IItem> extends PopupWindow{

    private RecyclerView rv;

    private FastAdapter<Item> fastAdapter;
    private ItemAdapter<Item> itemAdapter;

    public SimplePopupWindow(Context context) {
        this(context , ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SimplePopupWindow(Context context, int width, int height) {
        super(width, height);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout params are ignored. The popup's width
        // and height come from this window.
        View contentView = layoutInflater.inflate(R.layout.modal_select_recycler_view, null);


        rv = (RecyclerView) contentView.findViewById(R.id.recycler_view);

        fastAdapter = new FastAdapter<>();
        itemAdapter = new ItemAdapter<>();

        fastAdapter.b(false);
        fastAdapter.e(true);
        fastAdapter.a(false);
        fastAdapter.d(false);


        rv.a(new LinearLayoutManager(context));
        rv.a(itemAdapter.wrap(fastAdapter));

        setContentView(contentView);

        setFocusable(true);
        setOutsideTouchable(true);

        // Without a background drawable, older platform versions do not dismiss the popup on
        // outside touches. Transparent keeps the layout's own background visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // setElevation exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setElevation(UIHelper.convertDpToPixel(8f));
        }

        // Replaces the width given to the constructor. On a 360dp-wide screen the popup is 280dp
        // wide.
        setWidth(UIHelper.getScreenWidth(context) - UIHelper.convertDpToPixel(80f));

        // The popup is drawn over the anchor view instead of below it.
        PopupWindowCompat.setOverlapAnchor(this, true);

    }

    /**
     * The fast adapter for this popup window
     *
     * @return the fast adapter
     */
    public FastAdapter<Item> getFastAdapter() {
        return fastAdapter;
    }

    /**
     * The item adapter for this popup window
     *
     * @return the item adapter
     */
    public ItemAdapter<Item> getItemAdapter() {
        return itemAdapter;
    }

    /**
     * The recyclerView inside the popup window
     *
     * @return the RecyclerView
     */
    public RecyclerView getRecyclerView() {
        return rv;
    }

    /**
     * shortcut to set the title of the popup window
     *
     * @param title the title text
     * @return this popup window
     */
    public SimplePopupWindow<Item> withTitle(String title) {
        ((TextView) getContentView().findViewById(android.R.id.title)).setText(title);
        return this;
    }

    /**
     * shortcut to set the title to visible or gone
     *
     * @param visible whether the title is shown
     * @return this popup window
     */
    public SimplePopupWindow<Item> withTitleVisible(boolean visible) {
        getContentView().findViewById(android.R.id.title).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
