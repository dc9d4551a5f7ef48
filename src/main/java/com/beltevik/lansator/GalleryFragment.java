/*
 * Shows a gallery (channel) feed with a header holding the channel name, a circular avatar, a
 * darkened blurred background, a hashtag-linked description and a subscribe toggle. On the first
 * setActionBar call for a Gallery feed, a category-info GET fills display, thumb, background and
 * description, then calls setGalleryHeader and re-enters setActionBar with the returned title.
 * init draws a first avatar and blur from the active gallery item's thumb before that response
 * arrives. Subscribe clicks flip the shared isSubscribed flag, redraw the label and POST the
 * feed's query to the channel endpoint. The action bar's second right button opens a bottom
 * dialog: a copy-link sheet for others' galleries, or an edit/delete/share menu for the user's
 * own.
 */
package com.beltevik.lansator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.components.CirclePageIndicator;
import com.beltevik.lansator.explore.GalleryEditFragment;
import com.beltevik.lansator.feed.RestApi;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.ImageHelper;
import com.beltevik.lansator.helpers.UIHelper;
import com.beltevik.lansator.util.ComponentUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GalleryFragment extends FeedFragment {

    private static final boolean VERBOSE = false;
    /**
     * URL last handed to the blur loader; both header paths compare against it so the same blurred
     * image is not loaded twice, and whichever path runs last with a different URL wins.
     */
    public String setBlurredImageURL = "";

    /**
     * Filled only by the category-info response: display from entry.o.f, thumb from entry.o.g,
     * background from entry.g and description from entry.c, which stays null when the entry has no
     * "c" key.
     */
    String display;
    String thumb;
    String background;
    String description;

    final static String TAG = GalleryFragment.class.getSimpleName();
    /**
     * Set before the category-info request is built, so the request goes out at most once per
     * fragment instance, even when the response handler re-enters setActionBar.
     */
    private boolean categoryInfoLoaded=false;
    /**
     * The request body carries only uid and gal=1, with no on/off value, so subscribe and
     * unsubscribe clicks send identical requests; the token and key travel in the query string.
     */
    final void callSubscribeToChannel(final String uid){
        String url = "https://www.channelhost.example/api/1.4/channels/set?access_token="+ AppController.getToken()+"&key="+ RestApi.keyForWeb2(null);
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Reached only when the response is non-null and the fragment is still attached;
                // nothing on screen depends on the reply, so the label already shows the toggled
                // state before the server answers.
                if(response != null && isAdded()) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so isSubscribed and the label stay toggled even when
                // the POST fails.
                Log.e(TAG,"callSubscribeToChannel error"+error);
            }
        } ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("gal", "1");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Reads isSubscribed and sets text, color and background together; call it after each change
     * to the flag so the label matches it. Subscribed uses white text on the subscriber
     * background, otherwise the theme's primary text color on the subscribable background.
     */
    final void configureSubscribeTextView(TextView subscribeView){
        if(isSubscribed){
            subscribeView.setText(getResources().getString(R.string.subscribed));
            subscribeView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            subscribeView.setBackgroundResource(R.drawable.bg_subscriber);
        }
        else {
            subscribeView.setText(getResources().getString(R.string.subscribe));
            subscribeView.setTextColor(UIHelper.getThemeColor(getActivity(),android.R.attr.textColorPrimary));
            subscribeView.setBackgroundResource(R.drawable.bg_subscribable);

        }
    }
    /**
     * The confirmation toast is shown before the copy, and the link is built from the gallery's
     * uid.
     */
    final void copyGalleryLinkToClipboard( GalleryItem galleryItem){
        UIHelper.toast(getActivity(), getResources().getString(R.string.toast_gallery_link_copied));
        final String addressToCopy = "http://channelhost.example/c/"+galleryItem.getUid();
        int sdk = Build.VERSION.SDK_INT;
        // Below Honeycomb only the older text ClipboardManager exists; newer releases store a
        // labeled plain-text ClipData as the primary clip.
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(addressToCopy);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Lansator link", addressToCopy);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Returns early for a missing, own or non-subscribeable gallery, so only other users'
     * subscribeable channels get the full header. Expects display, thumb and background to be
     * assigned already, which is why it is called from the category-info response.
     */
    final void setGalleryHeader(){

        GalleryItem galleryItem = ((TabActivity)getActivity()).getActiveGalleryItem();
        if(galleryItem == null){
            return;
        }
        if(galleryItem.isOwnGalleries())
            return;
        if(!galleryItem.isSubscribeable()){
            return;
        }

        // display is set in the response before this runs, and getString throws rather than
        // returning null, so isEmpty is called on a real string here; an empty name keeps the
        // layout's text.
        if(!display.isEmpty()) {
            final TextView galleryNameTextView = (TextView) feedView.findViewById(R.id.galleryNameTextView);
            galleryNameTextView.setText(display);
        }

        inflateProfileBackgroundImage();

        final ImageView profilePhotoImageView = (ImageView) feedView.findViewById(R.id.profilePhoto);
        final ImageView avatarBlurredImageView = (ImageView) feedView.findViewById(R.id.blurredImageView);

        if(profilePhotoImageView!=null){
            ImageHelper.loadCircleImage(this, thumb, profilePhotoImageView);
        }

        if(avatarBlurredImageView!=null){
            // MULTIPLY with grey 123 scales each channel by 123/255, roughly 0.48, so white 255
            // becomes 123 and the header text stays readable over the blur.
            avatarBlurredImageView.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);

            if (!setBlurredImageURL.equals(background)) {
                // reload only when the image URL changed
                setBlurredImageURL = background;
                ImageHelper.loadBlurImage(this, background, avatarBlurredImageView);
            }
        }

        final TextView subscribeView = (TextView) feedView.findViewById(R.id.subscribeButton);
        // isSubscribeable was already checked above, so this branch always runs here; if an
        // IllegalStateException is thrown inside, it is caught and the description below is still
        // set.
        try {
            if(galleryItem.isSubscribeable()) {
                configureSubscribeTextView(subscribeView);
                subscribeView.setVisibility(View.VISIBLE);

                subscribeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag flips before the redraw and the request, so the label changes
                        // at once, whatever the server does.
                        isSubscribed = !isSubscribed;
                        configureSubscribeTextView(subscribeView);
                        if(isSubscribed){
                        }
                        // The channel is identified by the feed's query string, which
                        // callSubscribeToChannel sends as uid.
                        callSubscribeToChannel(query);
                    }
                });
            }

        }
        catch (IllegalStateException e){
        }

        final TextView descriptionTextView = (TextView) feedView.findViewById(R.id.galleryDescriptionTextView);
        // A null description leaves the layout's text as it is; setLinks runs after setText so it
        // works on the description just placed in the view.
        if(description != null && descriptionTextView != null) {
            HashTags hashTags = new HashTags();
            descriptionTextView.setText(description);
            hashTags.setLinks(descriptionTextView);
        }
    }

    /**
     * Does nothing when the feed view is not built yet or its layout has no subscribe button, so
     * setActionBar can call it at any time.
     */
    private void updateSubscribeTextView() {
        if(feedView != null){
            TextView subscribeView = (TextView) feedView.findViewById(R.id.subscribeButton);
            if(subscribeView != null) {
                configureSubscribeTextView(subscribeView);
            }
        }
    }

    /**
     * Builds the base feed view, then for Gallery feeds adds bottom padding to the list, inserts
     * the featured panel for other users' subscribeable galleries, and draws a first avatar and
     * blur from the gallery item before category info arrives.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = super.init(inflater,container,savedInstanceState);
        hideActionBarSpaces();

        if(f.feedType == FeedType.Gallery){

            theListView.setPadding(0, 0, 0, UIHelper.getBottomPadding(getActivity()));

            GalleryItem galleryItem = ((TabActivity)getActivity()).getActiveGalleryItem();

            if(galleryItem != null && !galleryItem.isOwnGalleries() && galleryItem.isSubscribeable() ) {

                // The ViewStub is looked up only to test for the slot; the panel is inflated
                // separately and added to featured_panel_stub_parent. Inflating with theListView
                // as parent but attachToRoot false gives it that parent's layout params without
                // attaching it to the list.
                ViewStub featuredPanelStub = (ViewStub) view.findViewById(R.id.featured_panel_stub);
                if (featuredPanelStub != null) {
                    View featuredPanel = inflater.inflate(
                            R.layout.featured_panel, theListView, false);
                    if(featuredPanel != null && theListView != null) {

                        ViewGroup stubParent = (ViewGroup) view.findViewById(R.id.featured_panel_stub_parent);

                        stubParent.addView(featuredPanel);

                        ViewPager pager = (ViewPager) featuredPanel.findViewById(R.id.featured_panel_pager);
                        // The pager is cleared and reset to page 0 before the new adapter is
                        // attached.
                        pager.removeAllViews();
                        pager.setCurrentItem(0);
                        com.beltevik.lansator.explore.GalleryAdapter adapter = new com.beltevik.lansator.explore.GalleryAdapter();
                        adapter.setInflater(inflater);
                        pager.setAdapter(adapter);

                        // set circle indicator
                        CirclePageIndicator indicator = (CirclePageIndicator) featuredPanel.findViewById(R.id.featured_panel_indicator);
                        indicator.setPageColor(UIHelper.getThemeColor(getActivity(), R.attr.circlePageBackgroundColor));
                        indicator.setFillColor(UIHelper.getThemeColor(getActivity(), R.attr.circlePageFillColor));
                        indicator.setStrokeWidth(1f);
                        // The indicator is bound to the pager only after the adapter is set and
                        // the colors are applied.
                        indicator.setViewPager(pager);

                    }
                }
            }

                // Unlike setGalleryHeader, this runs for any non-null gallery, including own and
                // non-subscribeable ones.
                if(galleryItem != null){
                    inflateProfileBackgroundImage();
                    final ImageView profilePhotoImageView = (ImageView) view.findViewById(R.id.profilePhoto);
                    final ImageView avatarBlurredImageView = (ImageView) view.findViewById(R.id.blurredImageView);

                    if(profilePhotoImageView!=null) {
                        ImageHelper.loadCircleImage(this, galleryItem.getThumb(), profilePhotoImageView);
                    }
                    if(avatarBlurredImageView!=null){
                        avatarBlurredImageView.setColorFilter(Color.rgb(123, 123, 123), android.graphics.PorterDuff.Mode.MULTIPLY);
                        // Here the thumb URL feeds the blur; when category info later returns a
                        // different background URL, setGalleryHeader sees the mismatch and
                        // replaces it.
                        if (!setBlurredImageURL.equals(galleryItem.getThumb())) {
                            // reload only when the image URL changed
                            setBlurredImageURL = galleryItem.getThumb();
                            ImageHelper.loadBlurImage(this, galleryItem.getThumb(), avatarBlurredImageView);
                        }
                    }
                }

        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        return view;
    }

    /**
     * On the first call for a Gallery feed, sends the category-info request; on every call, sets
     * up the second right action-bar button from the active gallery item.
     */
    @Override
    public void setActionBar() {
        super.setActionBar();

        if(f.feedType == FeedType.Gallery && !categoryInfoLoaded){
            categoryInfoLoaded = true;

            // The request is sent when query is null or does not start with "echo@";
            // categoryInfoLoaded is already true in both cases, so a skipped request is never
            // retried.
            if (query == null || !query.startsWith("echo@")) {

            String host = "https://www.channelhost.example";
            // Only the id is URL-encoded; the token is appended as it is.
            String url = host+"/api/1.4/data/category/info?access_token=" + AppController.getToken()+"&id="+android.net.Uri.encode(query);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // isAdded guards against touching views after the fragment has been detached
                    // while the request was in flight.
                    if(response != null && isAdded()) {
                        try {
                            // Expected shape: entry with t, g and optional c, plus entry.o with f
                            // and g. A missing required key throws JSONException, which is logged;
                            // fields assigned before it keep their new values.
                            JSONObject entry = response.getJSONObject("entry");
                            JSONObject option = entry.getJSONObject("o");

                            display = option.getString("f");
                            thumb = option.getString("g");
                            background = entry.getString("g");
                            if(entry.has("c")){
                                description = entry.getString("c");
                            }
                            setGalleryHeader();

                            // The title is read after the header is drawn. The recursive
                            // setActionBar skips the request because categoryInfoLoaded is already
                            // true, and only redoes the button setup below.
                            title = entry.getString("t");
                            if(title!=null && !title.isEmpty()) {
                                setActionBar();
                            }

                        } catch (JSONException e) {
                            // Error in parsing
                            Log.d(TAG, "JSONException "+e);

                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG,"onErrorResponse "+error);
                }
            });

            AppController.getInstance().

                    addToRequestQueue(jsObjRequest);
            }
        }

        final ImageButton actionBarRightButtonSecond = ((TabActivity)getActivity()).actionBarRightButtonSecond;

        if(f.feedType == FeedType.Gallery) {
            final GalleryItem activeGalleryItem = ((TabActivity) getActivity()).getActiveGalleryItem();
            // INVISIBLE hides the button but keeps its space in the bar.
            if (activeGalleryItem == null || !activeGalleryItem.isSubscribeable()){
                actionBarRightButtonSecond.setVisibility(View.INVISIBLE);
            }
            else {
                // Redraws the header's subscribe label from isSubscribed each time the bar is set
                // up.
                updateSubscribeTextView();
                actionBarRightButtonSecond.setVisibility(View.VISIBLE);
                actionBarRightButtonSecond.setImageResource(R.drawable.vhs_share);
                // The listener is replaced on every setActionBar call and captures the gallery
                // item current at that moment.
                actionBarRightButtonSecond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (activeGalleryItem != null) {

                            // Other users' galleries get a small sheet with just close and
                            // copy-link actions.
                            if (!activeGalleryItem.isOwnGalleries()) {
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.window_subscribe_channel_dlg);


                                // The transparent window background leaves only the layout's own
                                // drawing visible.
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCancelable(true);
                                // dialog close button
                                View closeButton = dialog.findViewById(R.id.closeButton);
                                View copyLinkButton = dialog.findViewById(R.id.copyLinkTextView);
                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });

                                copyLinkButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        copyGalleryLinkToClipboard(activeGalleryItem);
                                        dialog.cancel();
                                    }
                                });



                                // The window attributes are changed after show(): they are copied
                                // from the current window, then set to full width, content height
                                // and pinned to the bottom, giving a bottom sheet.
                                dialog.show();


                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window window = dialog.getWindow();
                                window.setGravity(Gravity.BOTTOM);
                                lp.copyFrom(window.getAttributes());
                                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(lp);

                            } else {
                                // Own galleries get the menu layout with edit, delete and share
                                // options.
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.subscribe_menu);


                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setCancelable(true);
                                // dialog close button
                                View closeButton = dialog.findViewById(R.id.closeButton);
                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });

                                // manageOwnGalleries menu:
                                final View optionEdit = dialog.findViewById(R.id.option_edit);
                                final View optionDelete = dialog.findViewById(R.id.option_delete);
                                View optionShare = dialog.findViewById(R.id.option_share);

                                View unsubscribeButton = dialog.findViewById(R.id.unsubscribeTextView);
                                View subscribeButton = dialog.findViewById(R.id.subscribeTextView);

                                if (!activeGalleryItem.isOwnGalleries()) {
                                    optionEdit.setVisibility(View.GONE);
                                    optionDelete.setVisibility(View.GONE);

                                    View.OnClickListener subscribeListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            isSubscribed = !isSubscribed;
                                            dialog.dismiss();
                                            if(isSubscribed){
                                                actionBarRightButtonSecond.setImageResource(R.drawable.toolbar_subscribed);
                                            }
                                            else{
                                                actionBarRightButtonSecond.setImageResource(R.drawable.toolbar_subscribe);
                                            }
                                            callSubscribeToChannel(query);
                                        }
                                    };
                                    unsubscribeButton.setOnClickListener(subscribeListener);
                                    subscribeButton.setOnClickListener(subscribeListener);

                                    if(isSubscribed){
                                        unsubscribeButton.setVisibility(View.GONE);
                                    }
                                    else{
                                        subscribeButton.setVisibility(View.GONE);
                                    }

                                }
                                else{
                                    // Subscribe and unsubscribe make no sense for an own gallery,
                                    // so both are hidden.
                                    unsubscribeButton.setVisibility(View.GONE);
                                    subscribeButton.setVisibility(View.GONE);

                                    optionEdit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The item is re-read from the activity at click time,
                                            // not taken from the captured activeGalleryItem.
                                            dialog.dismiss();
                                            // send gallery item to edit fragment and return here
                                            final GalleryItem item = ((TabActivity) getActivity()).getActiveGalleryItem();
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("galleryItem", item);
                                            GalleryEditFragment pushFragment = new GalleryEditFragment();
                                            pushFragment.setArguments(bundle);

                                            pushFragment.setListener(new GalleryChangedListener() {
                                                @Override
                                                public void onGalleryChangedListener(GalleryItem galleryItem) {
                                                    // Copies the public flag, title and description from
                                                    // the edited copy into item, then asks the activity
                                                    // to save it.
                                                    item.setCategoryPublic(galleryItem.isCategoryPublic());
                                                    item.setTitle(galleryItem.getTitle());
                                                    item.setDescription(galleryItem.getDescription());
                                                    ((TabActivity) getActivity()).editGallery(item, new MakeGalleryListener() {
                                                        @Override
                                                        public void onResult(GalleryItem galleryItem) {

                                                        }
                                                    });
                                                    // The title and action bar are updated at once,
                                                    // without waiting for editGallery's callback.
                                                    title = item.getTitle();
                                                    setActionBar();
                                                    if (getActivity().getActionBar() != null) {
                                                        getActivity().getActionBar().show();
                                                    }
                                                }
                                            });
                                            // Pushes the edit screen under the "gallery" tag; its
                                            // listener brings the changes back here.
                                            ComponentUtils.transactionToFragment(pushFragment, getActivity(), "gallery");
                                        }
                                    });

                                    optionDelete.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            // The confirmation cannot be dismissed by tapping
                                            // outside, so the user must choose yes or cancel.
                                            builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this_channel))
                                                    .setCancelable(false)
                                                    .setTitle(getResources().getString(R.string.delete_channel))
                                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The active item is checked again at confirmation
                                                            // time; if it is null, nothing is removed and the
                                                            // screen stays.
                                                            if (((TabActivity) getActivity()).getActiveGalleryItem() != null) {

                                                                ((TabActivity) getActivity()).removeGallery(((TabActivity) getActivity()).getActiveGalleryItem(),new RemoveImageFromGalleryListener() {
                                                                    @Override
                                                                    public void onResult() {

                                                                    }
                                                                });
                                                                // Set right after removeGallery is called, not in
                                                                // its callback; the back press then leaves this
                                                                // gallery feed.
                                                                AppController.refreshOwnGalleries = true;

                                                                if (getActivity() != null) {
                                                                    getActivity().onBackPressed();
                                                                }
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();

                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            // The menu sheet is dismissed once the confirmation is
                                            // showing, since the confirmation has its own window.
                                            dialog.dismiss();
                                        }

                                    });
                                }
                                optionShare.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // A private gallery only gets an explanatory toast and the
                                        // menu stays open; a public one sends its uid-based link
                                        // through a system chooser and then closes the menu.
                                        if (!activeGalleryItem.isCategoryPublic()) {
                                            String toast = getResources().getString(R.string.this_action_only_valid_for_public_galleries);
                                            Toast.makeText(AppController.getInstance().getApplicationContext(),toast, Toast.LENGTH_SHORT).show();
                                        } else {
                                            String toast = getResources().getString(R.string.toast_sharing_gallery_link);
                                            Toast.makeText(AppController.getInstance().getApplicationContext(),toast, Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_TEXT, "http://channelhost.example/c/" + activeGalleryItem.getUid());
                                            intent.setType("text/plain");
                                            // Started from the clicked view's context, which
                                            // belongs to the dialog.
                                            v.getContext().startActivity(Intent.createChooser(intent, "send"));
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                // Same bottom-sheet sizing as the copy-link sheet, applied after
                                // show().
                                dialog.show();


                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window window = dialog.getWindow();
                                window.setGravity(Gravity.BOTTOM);
                                lp.copyFrom(window.getAttributes());
                                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                window.setAttributes(lp);


                            }
                        }
                    }
                });
            }
        }
    }

}
