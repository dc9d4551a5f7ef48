/*
 * Gives collection list rows a shared base: every subclass renders with the collection_item
 * layout, reports that same id as its view type, and gets its holder from one shared factory. The
 * factory wraps the inflated row in a ViewHolder, which looks up the image, title, description,
 * badge and add views once. Subclasses pass their model to the constructor and fill those fields
 * in bindView. unbindView passes the holder's image view to Glide before the superclass unbinds.
 */
package com.beltevik.lansator.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;
import com.mikepenz.fastadapter.items.GenericAbstractItem;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;

public abstract class BaseCollectionItem<Model, Item extends GenericAbstractItem<?, ?, ?>>
        extends GenericAbstractItem<Model, Item, BaseCollectionItem.ViewHolder> {

    /**
     * One instance serves every item of every subclass, since creating a holder only wraps the
     * given view.
     */
    private static final ViewHolderFactory<? extends ViewHolder> FACTORY = new ItemFactory();

    public BaseCollectionItem(Model model) {
        super(model);
    }

    @Override
    public ViewHolderFactory<? extends ViewHolder> getFactory() {
        return FACTORY;
    }

    /**
     * Type and layout return the same resource id, so all subclasses share one view type and
     * RecyclerView may reuse a holder from one subclass's row in another's.
     */
    @Override
    public int getType() {
        return R.layout.collection_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.collection_item;
    }

    @Override
    public void unbindView(ViewHolder holder) {
        // Free images from memory.
        Glide.a(holder.imageView);

        super.unbindView(holder);
    }

    public static class ItemFactory implements ViewHolderFactory<ViewHolder> {

        /**
         * Protected, so only subclasses and this package can create factories; items use the
         * shared FACTORY above.
         */
        protected ItemFactory() {
        }

        @Override
        public ViewHolder create(View v) {
            return new ViewHolder(v);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final LatoTextView title;
        public final LatoTextView description;
        public final LatoTextView badge;
        public final View badgeCotainer;
        public final ImageView badgeIcon;
        public final ImageView add;
        protected View view;

        /**
         * Each view is looked up once here so bindView can use the fields directly; the casts
         * require collection_item to give these ids the matching widget types.
         */
        public ViewHolder(View view) {
            super(view);

            this.view = view;
            this.imageView = (ImageView) view.findViewById(R.id.image);
            this.title = (LatoTextView) view.findViewById(R.id.title);
            this.description = (LatoTextView) view.findViewById(R.id.description);
            this.badgeCotainer = view.findViewById(R.id.badge_container);
            this.badge = (LatoTextView) view.findViewById(R.id.badge);
            this.badgeIcon = (ImageView) view.findViewById(R.id.badge_icon);
            this.add = (ImageView) view.findViewById(R.id.add);
        }
    }
}
