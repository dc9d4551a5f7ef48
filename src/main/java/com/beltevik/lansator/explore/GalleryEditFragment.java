/*
 * Lets the user edit a gallery's title, description, public flag and cover picture, then hands the
 * edited GalleryItem to a listener and pops itself off the back stack. The caller supplies the
 * item through a galleryItem argument or the gallery field, and sets the listener and the
 * new-gallery flag before the view is built. A cover change goes through a permission request to
 * the host activity, then an image-capture or pick intent, then onActivityResult. onActivityResult
 * keeps the bitmap in coverBitmap and a MediaStore file path in filePath for the save handler.
 * Closing restores the host chrome, using system UI flags in FeedFullScreenActivity and the action
 * bar in TabActivity.
 */
package com.beltevik.lansator.explore;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.appcompat.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.lansator.GalleryChangedListener;
import com.beltevik.lansator.GalleryItem;
import com.beltevik.lansator.LatoEditText;
import com.beltevik.lansator.R;
import com.beltevik.lansator.TabActivity;
import com.beltevik.lansator.feed.FeedFullScreenActivity;
import com.beltevik.lansator.feed.VolleyImageView;
import com.beltevik.lansator.util.ComponentUtils;

import java.io.ByteArrayOutputStream;

/**
 * Fragment to edit a category item (it's name, description and privacy setting)
 */
public class GalleryEditFragment extends Fragment {
    private static final String TAG = GalleryEditFragment.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the two image sources
     * apart by them.
     */
    private static final int CAPTURE_IMAGE = 1;
    private static final int PICK_IMAGE = 2;
    /**
     * Each onCreateView binds these to the views it has just inflated.
     */
    private ImageView capturePicture;
    private ImageView pickPicture;
    private TextView photoTextView;
    private VolleyImageView cover;
    private View view;
    /**
     * Read in onCreateView to switch the heading and done label to the create wording, so
     * setIsNewGallery must come before the view is built.
     */
    private boolean isNewGallery = false;
    private GalleryChangedListener galleryChangedListener;
    /**
     * Set from the camera thumbnail or from the decoded picked file. While it is null, the photo
     * label does nothing and updateCoverLayout leaves the cover alone.
     */
    private Bitmap coverBitmap;
    /**
     * File path of the chosen cover; it is copied into the gallery on save only when it is
     * non-null.
     */
    String filePath;
    GalleryItem gallery;
    private int currentRequestCode = -1;

    public GalleryEditFragment() {
        // Required empty public constructor
    }

    public static GalleryEditFragment newInstance() {
        return new GalleryEditFragment();
    }

    public static GalleryEditFragment newInstance(int sectionNumber) {
        return new GalleryEditFragment();
    }

    public static GalleryEditFragment newInstance(int sectionNumber, String title) {
        return new GalleryEditFragment();
    }

    /**
     * Uses the capture button's visibility as the toggle state. When the buttons are hidden, both
     * are shown and the label offers cancel; otherwise they are hidden and the label goes back to
     * take picture.
     */
    final void photoTextClicked() {

        if (coverBitmap != null) {
            final int state = capturePicture.getVisibility();
            if (View.GONE == state) {
                photoTextView.setText(R.string.btn_cancel);
                setButtonsVisibility(true);
            } else {
                photoTextView.setText(R.string.take_picture);
                setButtonsVisibility(false);
            }
        }
    }

    /**
     * Only asks the host for storage permission; the picker itself is started by
     * executePermissionGranted.
     */
    final void pickImageIntent() {
        getReadWritePermissions(PICK_IMAGE);
    }

    /**
     * Only asks the TabActivity host for camera permission; the camera intent itself is started by
     * takePicture.
     */
    final void captureImageIntent() {
        ((TabActivity) getActivity()).requestCameraPermission(this);
    }

    private void getReadWritePermissions(int requestCode) {
        currentRequestCode = requestCode;
        ((TabActivity) getActivity()).requestRwPermission(this);
    }

    /**
     * Restores the host chrome before popping. A FeedFullScreenActivity gets its system UI hidden
     * again, and any other host is cast to TabActivity and its action bar is used.
     */
    final void popFragmentFromStack() {
        if (getActivity() instanceof FeedFullScreenActivity) {
            hideSystemUI();
        } else {
            ((TabActivity) getActivity()).actionBar.c();
        }
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Hide the system UI in case we don't come from TabActivity but from the full screen activity
     */
    private void hideSystemUI() {
        // Immersive sticky mode needs KitKat, so older releases get only the layout and fullscreen
        // flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void setButtonsVisibility(boolean visibility) {

        capturePicture.setVisibility(visibility ? View.VISIBLE : View.GONE);
        pickPicture.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after every activity result, so with no bitmap (for example after a cancelled pick)
     * nothing changes. Otherwise the cover shows the bitmap and the picker buttons collapse.
     */
    private void updateCoverLayout() {

        if (coverBitmap != null) {
            cover.setImageBitmap(coverBitmap);
            photoTextView.setText(R.string.take_picture);
            setButtonsVisibility(false);
        }
    }

    /**
     * Launches the system picker for any image type; the chosen Uri comes back in onActivityResult
     * under PICK_IMAGE.
     */
    public void executePermissionGranted() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_IMAGE);
    }

    /**
     * No output Uri is passed, so the camera app returns only a small bitmap in the data extra,
     * which onActivityResult reads.
     */
    public void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, CAPTURE_IMAGE);
    }

    /**
     * Writes the bitmap into MediaStore as a new image with an empty title so it gets a content
     * Uri. Returns null for a null bitmap or when the insert fails.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        if (inImage != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
                    inImage, "", null);
            return path == null ? null : Uri.parse(path);
        }
        return null;
    }

    /**
     * Reads the DATA column of the first row, so the Uri must resolve to a row that has that
     * column. The cursor is closed before the path is returned.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String result = cursor.getString(idx);
        cursor.close();
        return result;
    }

    public boolean isNewGallery() {
        return isNewGallery;
    }

    /**
     * setListener must have been called first, because the listener is used here without a null
     * check.
     */
    protected void onActionBtnClicked(GalleryItem item) {
        galleryChangedListener.onGalleryChangedListener(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // Camera result: the thumbnail becomes the cover and is written to MediaStore to obtain a
        // file path. If that insert fails, the method returns early, so filePath keeps its
        // previous value and the cover view is not refreshed.
        if (requestCode == CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            Bundle extras = imageReturnedIntent.getExtras();
            Bitmap myBitmap = (Bitmap) extras.get("data");
            coverBitmap = myBitmap;
            Uri selectedImageUri = getImageUri(getActivity(), myBitmap);
            if (selectedImageUri == null) {
                return;
            }
            filePath = getRealPathFromURI(selectedImageUri);
        } else if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {

            // Pick result: the picked Uri is resolved to its file path through the DATA column,
            // and that file is decoded into the cover bitmap.
            Uri selectedImage = imageReturnedIntent.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();
            Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath);
            coverBitmap = yourSelectedImage;
            // The decoded image is then saved again as a new MediaStore entry, and filePath
            // switches to that copy. When the insert fails, filePath stays on the picked file.
            Uri selectedImageUri = getImageUri(getActivity(), coverBitmap);
            if (selectedImageUri != null) {
                filePath = getRealPathFromURI(selectedImageUri);
            }
        }

        updateCoverLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // Without arguments the gallery field must already be set, since its getters are called
        // below without a null check.
        Bundle bundle = getArguments();
        if (bundle != null) {
            gallery = (GalleryItem) bundle.getSerializable("galleryItem");
        }
        view = inflater.inflate(R.layout.gallery_edit_layout, container, false);
        TextView header = (TextView) view.findViewById(R.id.heading);
        View backBtn = view.findViewById(R.id.back_button);
        final LatoEditText name = (LatoEditText) view.findViewById(R.id.gallery_name_edit);
        final LatoEditText description = (LatoEditText) view.findViewById(R.id.gallery_description_edit);
        final TextView done = (TextView) view.findViewById(R.id.done);
        final Switch publicSwitch = (Switch) view.findViewById(R.id.gallery_privacy_switch);
        photoTextView = ((TextView) view.findViewById(R.id.gallery_photo_edit_text));
        capturePicture = (ImageView) view.findViewById(R.id.gallery_capture_picture);
        pickPicture = (ImageView) view.findViewById(R.id.gallery_pic_picture);
        cover = ((VolleyImageView) view.findViewById(R.id.gallery_cover_image));

        if (isNewGallery) {
            header.setText(getString(R.string.gallery_title_create));
            done.setText(getString(R.string.create_gallery).toLowerCase());
        }

        name.setText(gallery.getTitle());
        description.setText(gallery.getDescription());
        // Single-line mode keeps Enter as an IME action labelled done. Ten lines with horizontal
        // scrolling turned off still let the text wrap over several rows.
        description.setSingleLine(true);
        description.setLines(10);
        description.setHorizontallyScrolling(false);
        description.setImeActionLabel(getString(R.string.done), EditorInfo.IME_ACTION_UNSPECIFIED);
        publicSwitch.setChecked(gallery.isCategoryPublic());
        cover.setImageUrl(gallery.getThumb());

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentUtils.hideSoftKeyboard(getActivity());
                popFragmentFromStack();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title shorter than two characters only shows a toast and keeps the screen
                // open: A is rejected, while Ab is saved.
                String s = name.getText().toString();
                ComponentUtils.hideSoftKeyboard(getActivity());
                if (s != null) {
                    if (s.length() < 2) {
                        Toast.makeText(getActivity(), R.string.gallery_edit_error, Toast.LENGTH_SHORT).show();
                    } else {
                        gallery.setCategoryPublic(publicSwitch.isChecked());
                        gallery.setTitle(s);
                        gallery.setDescription(description.getText().toString());
                        // filePath stays null unless an image was chosen, so the item's existing
                        // file path is kept when the cover was not touched.
                        if (filePath != null) {
                            gallery.setFilePath(filePath);
                        }
                        // The listener receives the edited item before the fragment is popped.
                        onActionBtnClicked(gallery);
                        popFragmentFromStack();
                    }
                }
            }
        });

        capturePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureImageIntent();
            }
        });
        pickPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageIntent();
            }
        });
        photoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTextClicked();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Either host type can expose an action bar here; d() is called on whichever one is
        // present, and a null bar is skipped.
        if (getActivity() instanceof TabActivity) {
            if (((TabActivity) getActivity()).actionBar != null) {
                ((TabActivity) getActivity()).actionBar.d();
            }
        } else if (getActivity() instanceof FeedFullScreenActivity) {
            ActionBar actionBar = ((FeedFullScreenActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.d();
            }
        }
    }

    public void setIsNewGallery(boolean isNewGallery) {
        this.isNewGallery = isNewGallery;
    }

    public void setListener(GalleryChangedListener listener) {
        galleryChangedListener = listener;
    }
}
