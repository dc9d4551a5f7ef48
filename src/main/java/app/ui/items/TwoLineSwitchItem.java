package app.ui.items;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.AbstractAdapter;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import app.util.ViewUtils;

import com.beltevik.lansator.R;

import java.util.List;

/**
 * List row with a name, an optional description and avatar, and a switch whose state is kept in
 * mSelected in both directions.
 */
public class TwoLineSwitchItem extends AbstractItem<TwoLineSwitchItem, TwoLineSwitchItem.TwoLineSwitchHolder> {

   public String name;
   public String description;
   public Drawable avatar;
   public boolean useClickListener = false;
   public CompoundButton.OnCheckedChangeListener externalCheckedListener;

   @Override
   public TwoLineSwitchHolder getViewHolder(View v) {
      return new TwoLineSwitchHolder(v);
   }

   @Override
   public void bindView(TwoLineSwitchHolder viewHolder, List payloads) {
      viewHolder.itemView.setSelected(this.mSelected);
      if (mEnabled) {
         viewHolder.itemView.setBackgroundResource(ViewUtils.getSelectableItemBackground(viewHolder.itemView.getContext()));
      }
      viewHolder.nameView.setText(name);
      // Bind only ever hides the description; unbindView restores VISIBLE when the holder is recycled, so
      // the else branch needs no setVisibility.
      if (TextUtils.isEmpty(description)) {
         viewHolder.descriptionView.setVisibility(View.GONE);
      } else {
         viewHolder.descriptionView.setText(description);
      }
      if (avatar != null) {
         viewHolder.avatarView.setImageDrawable(avatar);
      } else {
         viewHolder.avatarView.setVisibility(View.GONE);
      }

      // The listener is attached after setChecked, so restoring mSelected on bind neither fires the
      // handler nor reaches externalCheckedListener.
      viewHolder.switchView.setOnCheckedChangeListener(null);
      viewHolder.switchView.setChecked(this.mSelected);
      viewHolder.switchView.setOnCheckedChangeListener(checkedChangeHandler);
      viewHolder.switchView.setEnabled(mEnabled);
   }

   @Override
   public void unbindView(TwoLineSwitchHolder viewHolder) {
      viewHolder.nameView.setText(null);
      viewHolder.descriptionView.setText(null);
      viewHolder.descriptionView.setVisibility(View.VISIBLE);
      viewHolder.avatarView.setImageDrawable(null);
      viewHolder.avatarView.setVisibility(View.VISIBLE);
      // Clear the listener before unchecking so that resetting a recycled view neither writes mSelected
      // nor notifies externalCheckedListener.
      viewHolder.switchView.setOnCheckedChangeListener(null);
      viewHolder.switchView.setChecked(false);
      viewHolder.switchView.setVisibility(View.VISIBLE);
   }

   @Override
   public FastAdapter.OnClickListener<TwoLineSwitchItem> getOnItemClickListener() {
      // The switch listener is always attached; this only picks which row click listener is used.
      return useClickListener ? clickListener : mOnItemClickListener;
   }

   public FastAdapter.OnClickListener<TwoLineSwitchItem> clickListener = new FastAdapter.OnClickListener<TwoLineSwitchItem>() {
      @Override
      public boolean onClick(View v, IAdapter<TwoLineSwitchItem> parent, TwoLineSwitchItem item, int position) {
         AbstractAdapter adapter = (AbstractAdapter) parent;
         // mirrors this item's own checked state into the adapter's selection
         if (mSelected) {
            adapter.getFastAdapter().select(position);
         } else {
            adapter.getFastAdapter().deselect(position);
         }
         return false;
      }
   };

   public CompoundButton.OnCheckedChangeListener checkedChangeHandler = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton view, boolean isChecked) {
         // Keeps mSelected in step with the switch so the next bind restores what the user chose.
         mSelected = isChecked;
         if (externalCheckedListener != null) {
            externalCheckedListener.onCheckedChanged(view, isChecked);
         }
      }
   };

   /**
    * The layout to be used for this type of item
    *
    * @return the layout for this item
    */
   @Override
   public int getLayoutRes() {
      return R.layout.two_line_switch_item;
   }

   /**
    * @return the type for this item
    */
   @Override
   public int getType() {
      // The layout id doubles as the view type, so every item that uses this layout must use this
      // holder.
      return R.layout.two_line_switch_item;
   }

   public static class TwoLineSwitchHolder extends RecyclerView.ViewHolder {
      public TextView nameView;
      public TextView descriptionView;
      public ImageView avatarView;
      public SwitchCompat switchView;

      public TwoLineSwitchHolder(View view) {
         super(view);

         nameView = view.findViewById(R.id.name);
         descriptionView = view.findViewById(R.id.description);
         avatarView = view.findViewById(R.id.avatar);
         switchView = view.findViewById(R.id.switchCompat);
      }
   }

   public TwoLineSwitchItem setName(String name) {
      this.name = name;
      return this;
   }

   public TwoLineSwitchItem setDescription(String description) {
      this.description = description;
      return this;
   }

   public TwoLineSwitchItem withChecked(boolean checked) {
      return withSetSelected(checked);
   }

   public TwoLineSwitchItem withUseClickListener(boolean useClickListener) {
      this.useClickListener = useClickListener;
      return this;
   }

   public TwoLineSwitchItem setExternalCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
      this.externalCheckedListener = listener;
      return this;
   }
}
