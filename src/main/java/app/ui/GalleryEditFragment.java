/*
 * Edits a gallery's name, description and public flag in a form and hands the updated object to a
 * listener. The gallery comes from the "galleryItem" argument, or from the galleryItem field when
 * there are no arguments. isCreateMode only swaps the title and action texts. Tapping the action
 * checks the name, writes the form back into that same gallery object, calls the listener set
 * through setCallback and goes back; the close button goes back without saving.
 */
package app.ui;

import app.util.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import app.model2.GalleryItem;
import app.share.ItemSelectListener;
import app.share.RowOptions;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

public class GalleryEditFragment extends Fragment {

	public GalleryItem galleryItem;
	public View rootView;
	public boolean isCreateMode = false;
	public RowOptions.Callback uiCallback;
	public ItemSelectListener callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		Bundle args = getArguments();
		if (args != null) {
			// galleryItem must be non-null once the form is filled below, either from this
			// argument or set on the field beforehand.
			galleryItem = (GalleryItem) args.getSerializable("galleryItem");
		}

		rootView = inflater.inflate(R.layout.gallery_view, container, false);

		// Bottom padding equal to the navigation bar height keeps the form above that bar.
		rootView.setPadding(0, 0, 0, ViewUtils.getNavigationBarHeight(getContext()));

		TextView title = (TextView) rootView.findViewById(R.id.title);
		View closeBtn = rootView.findViewById(R.id.closeBtn);
		AppCompatEditText name = (AppCompatEditText) rootView.findViewById(R.id.name);
		AppCompatEditText description = (AppCompatEditText) rootView.findViewById(R.id.description);
		TextView action = (TextView) rootView.findViewById(R.id.action);
		Switch publicSwitch = (Switch) rootView.findViewById(R.id.publicSwitch);

		if (isCreateMode) {
			title.setText(getString(R.string.m_CREATE_GALLERY));
			action.setText(getString(R.string.m_CREATE).toLowerCase());
		}

		name.setText(galleryItem.title);
		description.setText(galleryItem.description);
		// A single-line field with horizontal scrolling off wraps its text across a ten-line-high
		// box, while Enter acts as the IME action instead of inserting a newline.
		description.setSingleLine(true);
		description.setLines(10);
		description.setHorizontallyScrolling(false);
		description.setImeActionLabel(getString(R.string.m_DONE), EditorInfo.IME_NULL);

		publicSwitch.setChecked(galleryItem.categoryPublic);

		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.hideKeyboard(getActivity(), 0);
				getActivity().onBackPressed();
			}
		});

		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String newName = name.getText().toString();
				AppUtils.hideKeyboard(getActivity(), 0);
				if (newName == null) {
					return;
				}
				// Names shorter than two characters are rejected with a toast: "A" fails and "Ab"
				// passes.
				if (newName.length() < 2) {
					Toast.makeText(getActivity(), R.string.m_GALLERY_NAME_SMALL, Toast.LENGTH_SHORT).show();
				} else {
					// The form values are written into the gallery object itself before the
					// listener receives it.
					galleryItem.categoryPublic = publicSwitch.isChecked();
					galleryItem.title = newName;
					galleryItem.description = description.getText().toString();
					// callback must be set through setCallback before the action is tapped.
					callback.onItemSelected(galleryItem);
					getActivity().onBackPressed();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (uiCallback != null) {
			uiCallback.onFlagChanged(true);
			uiCallback.onFlagChanged(false);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host activity must implement RowOptions.Callback; otherwise attaching fails with a
		// ClassCastException naming the context.
		try {
			uiCallback = (RowOptions.Callback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnUIChangeCallback");
		}
	}

	/**
	 * Sets the callback that receives the saved gallery.
	 */
	public void setCallback(ItemSelectListener listener) {
		callback = listener;
	}
}
