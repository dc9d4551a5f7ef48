/*
 * Shows a read-only preview of one feed item, looked up by the "id" argument, with its image, its
 * status text, a Facebook share switch and a share button. onCreateView finds the item and wires
 * the views. The switch listener and the permission check set canShareOnFacebook, and the share
 * button reads it to either warn or disable itself. setTextColors turns pattern matches in the
 * status into clickable spans and rewrites user matches to "@" plus a display name. onResume and
 * onActivityResult re-run the permission check to turn the switch on.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.feed.VolleyImageView;
import com.beltevik.lansator.helpers.HashTags;
import com.beltevik.lansator.helpers.MyClickableSpan;
import com.beltevik.lansator.util.ComponentUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Share Class. Deals with the sharing process.
 */
public class ShareFragment extends Fragment {
	
	@SuppressWarnings("unused")
	private final boolean VERBOSE = false;
	private View view;
	private FeedItem feedItem;
	/**
	 * The loading view inflated by this instance.
	 */
	private View loadingView;
	
	/*Reference to itself*/
	Fragment fragment;
	
	Activity activity;
	
	private EditText descriptionView;
	private View shareBtn;
	Switch facebookSwitch;
	
	/**
	 * Set only by the Facebook switch listener and read by the share button; true means the user
	 * turned the switch on and the permission check passed.
	 */
	boolean canShareOnFacebook=false;
	boolean canShareOnTwitter=false;
	
	/**
	 * This method hides the ProgressBar.
	 */
	private void hideProgressBar() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	
	private boolean pendingPublishReauthorization = false;
	
	
	/**
	 * Returns false and does nothing else; the switch listener calls it after unchecking when the
	 * permission check fails.
	 */
	final boolean checkForFacebookSession()
	{
		return false;
	}
	
	/**
	 * This methods returns if the user is logged in and has the permissions
	 * rights to access Facebook 
	 */
	final boolean isFacebookSessionOpenAndHasPermissions(){
		// Delegates to ifHasFacebookPermissions, so the switch listener, onResume and
		// onActivityResult all share one check.
		return ifHasFacebookPermissions();
	}
	
	/**
	 * This method check if user has permissions.
	 */
	private boolean ifHasFacebookPermissions()
	{
		return false;
	}
	
	/**
	 * Returns true only if every element of subset is in superset. An empty subset gives true, and
	 * duplicate elements in subset are checked again without changing the result.
	 */
	private boolean isSubsetOf(Collection<String> subset,
	        Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	
	/**
	 * This method highlights the user name in description
	 * so that the given description links to the respective profile page
	 */
	private boolean setTextColors(EditText editText, Boolean recursive){
		// match decides whether the text is written back and the link colour set.
		// replacedSuggestion limits each pass to one user rewrite.
		boolean match = false;
    	Boolean replacedSuggestion = false;
    	
    	// Spans are set on this copy, which is put back into the field only at the end.
    	SpannableString spanText = new SpannableString(editText.getText());
    	for(String pattern : HashTags.writelinkPatterns){
			Pattern p = Pattern.compile(pattern);
		    Matcher m = p.matcher(editText.getText());
		
		    while(m.find()){
		    	 match = true;
				 int startNum = m.start();
				 int endNum = m.end(); 
				 MyClickableSpan cs = new MyClickableSpan();
				
				 // Once a user match has been rewritten, later matches in this pass get no span,
				 // since their offsets refer to the old text; the recursive pass at the end spans
				 // them against the new text.
				 if(!replacedSuggestion)
				 try{
					 // setType receives the matched substring. A StringIndexOutOfBoundsException
					 // here or in the rewrite is swallowed, leaving that match without a span.
					 cs.setType(spanText.toString().substring(startNum, endNum));  
					 if(cs.isUser()){
						 String text = editText.getText().toString();
						 // The match is replaced by "@" plus the display name, so the span end
						 // becomes startNum + display length + 1; for example, a match starting at
						 // 4 with display "Ann" ends at 4 + 3 + 1 = 8.
						 editText.setText(text.substring(0, startNum) + "@" + cs.getDisplay() + text.substring(endNum));
						 spanText = new SpannableString(editText.getText());
						 endNum = startNum + cs.getDisplay().length() +1;
						 replacedSuggestion = true;
					 }
					 spanText.setSpan(cs,startNum, endNum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				 }catch(StringIndexOutOfBoundsException e){
				 }
						
				}
    	}
    	
    	// With no match the field keeps its text. After a rewrite the method recurses on the new
    	// text with fresh flags, so each pass rewrites at most one user match, and the recursion
    	// ends after a pass that rewrites none.
    	if(match){
    		editText.setText(spanText);
            editText.setLinkTextColor(activity.getResources().getColor(R.color.lansatorBlue));
            if(replacedSuggestion)
            	setTextColors(editText,true);
    	}
        
    	return match;

	}
	
  /**
   * On return from another activity the permission check runs again; checking the switch then goes
   * through its listener, which sets canShareOnFacebook.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isFacebookSessionOpenAndHasPermissions())
        	facebookSwitch.setChecked(true);
  }

  /**
   * Called when fragment is initialized. Sets up the UI.
   */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setTextColors reads activity for the link colour, so it must run after this assignment.
		fragment = this;
		
		activity = getActivity();
		view = inflater.inflate(R.layout.share, container, false);
		
		Bundle bundle = getArguments();

		if (bundle!=null) {

			String id = bundle.getString("id");
			feedItem = AppController.getInstance().getFeedItemById(id);
			
		}
		

		// With no arguments or an unknown id the screen goes back at once and returns the bare
		// view; no listeners are set, and the other view fields stay null.
		if (feedItem==null){
			activity.onBackPressed();
			return view;
		}
		
		final View backBtn = view.findViewById(R.id.action_btn);
		shareBtn = view.findViewById(R.id.share_btn);
	
		VolleyImageView thumb = (VolleyImageView) view.findViewById(R.id.thumb);
		thumb.setImageUrl(feedItem.getImage());
		
		descriptionView = (EditText)view.findViewById(R.id.description);
		descriptionView.setText(feedItem.getStatus());
		// Applies link spans and user rewrites to the status before the field is made read-only.
		setTextColors(descriptionView,false);
		
        descriptionView.setEnabled(false);
        
        // Single-line mode with ten lines and no horizontal scrolling sizes the field to ten
        // wrapped lines, while Enter acts as the IME action labelled with R.string.action_post.
        descriptionView.setSingleLine(true);
        descriptionView.setLines(10);
        descriptionView.setHorizontallyScrolling(false);
        descriptionView.setImeActionLabel(getString(R.string.action_post),0);
        
		
		// Assigned only after the early return, which is why hideProgressBar and showProgressBar
		// check it for null.
		loadingView = (View) view.findViewById(R.id.data_loading);
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ComponentUtils.hideSoftKeyboard(getActivity(),2);
				getActivity().onBackPressed();
				
			}
		});
		
        TextView shareText = (TextView)view.findViewById(R.id.shareTo_facebook_tv);
        shareText.setText(getResources().getString(R.string.share_to)+" Facebook");
		
		facebookSwitch = (Switch)view.findViewById(R.id.facebook_switch);
		facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Changes made while the switch is not attached to a window are ignored, leaving
            	// canShareOnFacebook as it was.
            	if (buttonView.isAttachedToWindow()){
            		if(isChecked){
            			if (isFacebookSessionOpenAndHasPermissions())
            				    canShareOnFacebook=true;
            	
            				else
            				{
            					// Unchecking re-enters this listener with isChecked false, which
            					// clears canShareOnFacebook.
            					buttonView.setChecked(false);
            					checkForFacebookSession();
            				}   				

                	}
            		
                	else
                		canShareOnFacebook=false;
           
            	}
            }
        });
		
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With neither flag set a long toast shows the error; when Facebook sharing is on,
				// the button disables itself and stays disabled.
				if (!canShareOnFacebook&&(!canShareOnTwitter)){
					Toast.makeText(getActivity(), R.string.share_error, Toast.LENGTH_LONG).show();
				}
				else
				if (canShareOnFacebook){
					v.setEnabled(false);
				}
			}
		});
		
				
		
		return view;

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is hidden on every resume, not only on the first creation.
		getActivity().getActionBar().hide();
		if (isFacebookSessionOpenAndHasPermissions())
			facebookSwitch.setChecked(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * This methods sets up the UI behaviour (on relevant components) when the user
	 * taps outside the EditText
	 */
	private void setupUI(View view) {

	    //Set up touch listener for non-text box views to hide keyboard.
	    if (!(view instanceof EditText) ) {
	        // Returning false lets the touch continue to the view's own handling after the
	        // keyboard is hidden.
	        view.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	ComponentUtils.hideSoftKeyboard(getActivity(),2);
	                return false;
	            }

	        });
	    }

	    //If a layout container, iterate over children and seed recursion.
	    if (view instanceof ViewGroup) {

	        // Recurses into every child, so each nested non-EditText view gets the listener;
	        // EditText views are skipped, so tapping them keeps the keyboard.
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

	            View innerView = ((ViewGroup) view).getChildAt(i);

	            setupUI(innerView);
	        }
	    }
	}

	/**
	 * This method shows progress bars.
	 */
	private void showProgressBar() {
			
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	
}
