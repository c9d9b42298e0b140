/*
 * Builds an about screen whose three buttons share the app through the Facebook SDK share dialog,
 * share the store link through a system chooser, or open the store page to rate the app. onCreate
 * lays out the views first and then creates a UiLifecycleHelper. Later lifecycle callbacks and
 * onActivityResult are all forwarded to that helper. When the share dialog is shown, its pending
 * call is registered with the helper, and its result comes back through onActivityResult to
 * handleFBShareDialogResult. Session state changes and dialog results are only logged.
 */
package com.selnenex.blur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.selnenex.utils.SelnenexAndroidUtils;

public class AboutActivity extends Activity implements View.OnClickListener {
	private static final String TAG = AboutActivity.class.getSimpleName();
	private UiLifecycleHelper uiHelper;
	private Context mContext;
	private ImageButton mBtnShareFB;
	private ImageButton mBtnShareApp;
	private ImageButton mBtnRateApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView goes first because it requests the no-title window feature, which Android
		// accepts only before setContentView, and it sets the layout in the same call.
		initView();
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
	}

	   /**
	    * Field initializers run before onCreate, so this callback is already set when onCreate
	    * hands it to the helper.
	    */
	   private Session.StatusCallback statusCallback = new Session.StatusCallback() {
	       @Override
	       public void call(Session session, SessionState state, Exception exception) {
	           onSessionStateChange(session, state, exception);
	       }
	   };
	   
	   private void onSessionStateChange(Session session, SessionState state, Exception exception) {

	       // Only opened and closed states are logged and any other state does nothing. LOGD
	       // prints only while the utility's isDebug flag is true, and that flag is false.
	       if (state.isOpened()) {
	           SelnenexAndroidUtils.LOGD(TAG, "Logged in...");
	       } else if (state.isClosed()) {
	    	   SelnenexAndroidUtils.LOGD(TAG, "Logged out...");
	       }
	   }

	   private void showFBShareDialog(){ 
		   // When the native dialog cannot be presented, the user gets a long toast instead and no
		   // pending call is tracked.
		   if (FacebookDialog.canPresentOpenGraphActionDialog(getApplicationContext(),
			        FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG)) {
			   FacebookDialog.ShareDialogBuilder shareDialogBuilder = new FacebookDialog.ShareDialogBuilder(this);
			   shareDialogBuilder.setLink("https://play.google.com/store/apps/details?id=com.selnenex.blur");
			   shareDialogBuilder.setPicture("http://www.wallpaper-maker.example/blur/blurfbshare.PNG");
			   shareDialogBuilder.setName("Blur - Android App");
			   shareDialogBuilder.setCaption("Turn your pics into stunning wallpapers.");
			   shareDialogBuilder.setDescription("Blur turns your pics into stunning wallpapers. " +
			   		"Create awesome colorful backgrounds for your Android and make your phone more beautiful than ever. " +
			   		"Blur is simple fun app to create beautiful wallpapers which fit perfectly to your device screen.");

			   FacebookDialog shareDialog = shareDialogBuilder.build();
			   // present() starts the dialog and returns its pending call, and tracking that call
			   // lets the helper match the later activity result to this dialog.
			   uiHelper.trackPendingDialogCall(shareDialog.present());
			} else {
			  SelnenexAndroidUtils.showToast(mContext, "Please install facebook app for sharing on facebook.", Toast.LENGTH_LONG);
			}
	   }
	   
	   private void handleFBShareDialogResult(int requestCode, int resultCode, Intent data){
		   // The helper checks the result against the tracked pending call and then calls onError
		   // or onComplete below.
		   uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			    @Override
			    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			    	SelnenexAndroidUtils.LOGD(TAG, String.format("Error: %s", error.toString()));
			    }

			    @Override
			    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			        boolean didCancel = FacebookDialog.getNativeDialogDidComplete(data);
			        // The completion gesture and flag are read from the result bundle and used
			        // only for logging.
			        String didCompleteGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
			        
			        SelnenexAndroidUtils.LOGD(TAG, "Gesture : " + didCompleteGesture);
			        SelnenexAndroidUtils.LOGD(TAG, "PendingCall : " + pendingCall.toString());
			        
			        if(didCancel){
			        	SelnenexAndroidUtils.LOGD(TAG, "Success, Didnt Post..!");
			        } else{
			        	SelnenexAndroidUtils.LOGD(TAG, "Success Post...!");
			        }
			    }
			});
	   }
	   
	   /**
	    * The helper needs resume, pause and destroy to keep its session and pending-call state in
	    * step with the activity.
	    */
	   @Override
	   protected void onResume() {
	       super.onResume();
	       uiHelper.onResume();
	   }

	   @Override
	   public void onPause() {
	       super.onPause();
	       uiHelper.onPause();
	   }

	   @Override
	   public void onDestroy() {
	       super.onDestroy();
	       uiHelper.onDestroy();
	   }
	   
	private void initView() {
		SelnenexAndroidUtils.setFullScreen(this,false);
		setContentView(R.layout.activity_about_layout);
		
		mBtnShareFB = (ImageButton)findViewById(R.id.btn_share_fb);
		mBtnShareFB.setOnClickListener(this);
		
		mBtnShareApp = (ImageButton)findViewById(R.id.btn_share_general);
		mBtnShareApp.setOnClickListener(this);
		
		mBtnRateApp = (ImageButton)findViewById(R.id.btn_rate);
		mBtnRateApp.setOnClickListener(this);
		
		// mContext is the application context, and the toast in showFBShareDialog uses it.
		mContext = getApplicationContext();
		
		TextView tvVersion = (TextView)findViewById(R.id.tv_about_version_da);
		TextView tvDesc = (TextView)findViewById(R.id.tv_about_desc_da);
		TextView tvCR = (TextView)findViewById(R.id.tv_about_copyright_da);
		
		// The font asset is loaded once and applied to all three text views.
		SelnenexAndroidUtils.setActivityTextViewTypeFace(getApplicationContext(), 
				"fonts/Roboto-Light.ttf", tvVersion, tvDesc,tvCR);
	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		
		// Clicks are told apart by comparing the clicked view's id with each button's id, and a
		// view matching none of them is ignored.
		if(viewID == mBtnShareFB.getId()){
			showFBShareDialog();
		} else if(viewID == mBtnShareApp.getId()){
			// The chooser lists apps that accept a plain-text send intent carrying the store link.
			startActivity(Intent.createChooser(SelnenexAndroidUtils.generateAppLinkShareIntent(
					"https://play.google.com/store/apps/details?id=com.selnenex.blur"), "Share Blur"));
		} else if(viewID == mBtnRateApp.getId()){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selnenex.blur")));
		}
	}
	
	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The superclass runs first, and then the helper gets the result so it can finish any
	    // tracked share dialog call.
	    handleFBShareDialogResult(requestCode,resultCode, data);
	   }
}
