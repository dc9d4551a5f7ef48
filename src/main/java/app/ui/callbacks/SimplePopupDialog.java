package app.ui.callbacks;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;

import androidx.core.widget.PopupWindowCompat;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ViewUtils;


import com.beltevik.lansator.R;

/**
 * Popup-menu that is capable of displaying
 * any numbers of items.
 *
 * @param <Item> The datatype of the Items in the Menu.
 */
public class SimplePopupDialog<Item extends IItem> extends PopupWindow {

  public View closeButton;
  public RecyclerView recyclerView;
  public FastAdapter<Item> adapterConfig;
  public ItemAdapter<Item> adapter;

  public SimplePopupDialog(Context context, int height, int width) {
    // Width is screen width minus the argument, e.g. 1080 - 200 = 880 px. WRAP_CONTENT passes
    // through, and any other height is used as the window height as given.
    super(ViewUtils.getScreenWidth(context) - width,
        height == ViewGroup.LayoutParams.WRAP_CONTENT
            ? ViewGroup.LayoutParams.WRAP_CONTENT
            : height);
    LayoutInflater inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View layout = inflater.inflate(R.layout.simple_dialog, null);
    recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
    closeButton = layout.findViewById(R.id.closeBtn);

    adapterConfig = new FastAdapter<>();
    adapter = new ItemAdapter<>();
    adapterConfig.withMultiSelect(false);
    adapterConfig.withSelectable(true);
    adapterConfig.withAllowDeselection(false);
    adapterConfig.withPositionBasedStateManagement(false);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context,
        LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    adapter.wrap(adapterConfig);
    recyclerView.setAdapter(adapter);

    setContentView(layout);
    // Outside touches dismiss the popup only when it has a background on older platform versions;
    // a transparent one keeps the layout's own look.
    setFocusable(true);
    setOutsideTouchable(true);
    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setElevation(ViewUtils.dpToPx(8));
    PopupWindowCompat.setOverlapAnchor(this, true);
  }

  public SimplePopupDialog<Item> showCloseButton() {
    FrameLayout.LayoutParams layoutParams =
        (FrameLayout.LayoutParams) getContentView().findViewById(R.id.topContainer).getLayoutParams();
    // Raises the top container 52dp from the bottom, leaving room where the close button appears.
    layoutParams.bottomMargin = ViewUtils.dpToPx(52);

    closeButton.setVisibility(View.VISIBLE);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (isShowing()) {
          dismiss();
        }
      }
    });
    return this;
  }

  /**
   * Little title text.
   *
   * @param visible whether the title is shown.
   */
  public SimplePopupDialog<Item> setTitleVisible(boolean visible) {
    View titlePlaceholder = getContentView().findViewById(android.R.id.title);
    titlePlaceholder.setVisibility(visible ? View.VISIBLE : View.GONE);
    return this;
  }

  /**
   * Specify an explicit dim amount.
   * It makes the background of the Popup dimmed.
   * Needs to be called <tt>AFTER</tt> {@link #showAtLocation(View, int, int, int)},
   * since the popup's root view only exists once it is shown.
   *
   * @return fluent API
   */
  public SimplePopupDialog<Item> dimBackground() {
    WindowManager windowManager;
    View popupView;

    // How far to climb depends on two things. With a background, the content is wrapped one level
    // deeper, and from M on there is one more wrapper above it.
    if (getBackground() == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Above Android M, the way to get to the root view is slightly different
        popupView = (View) getContentView().getParent();
      } else {
        popupView = getContentView();
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Above Android M, the way to get to the root view is slightly different
        popupView = (View) getContentView().getParent().getParent();
      } else {
        popupView = (View) getContentView().getParent();
      }
    }

    windowManager = (WindowManager) getContentView().getContext()
        .getSystemService(Context.WINDOW_SERVICE);

    // Only the view added to the window carries WindowManager.LayoutParams, hence the walk up
    // above.
    WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupView
        .getLayoutParams();
    p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    // 0.7 dims what lies behind to 70% (0 is no dim, 1 is fully black).
    p.dimAmount = 0.7f;

    windowManager.updateViewLayout(popupView, p);

    return this;
  }

  /**
   * Sets the background to completely invisible.
   */
  public SimplePopupDialog<Item> clearBackground() {
    // Changes only the content view's background; the popup's own transparent background from the
    // constructor is untouched.
    getContentView().setBackground(new ColorDrawable(Color.TRANSPARENT));
    return this;
  }

}
