/*
 * Shows a web page in a full-screen activity and places the web view and a close-button image from
 * percentage coordinates given in the starting intent's extras. onCreate builds the layout
 * objects, but sizing, image loading and loading the URL wait for the first window focus, when the
 * root view's size can be read. Each navigation is handed to a native bridge as its scheme plus
 * its query keys and values; if the bridge accepts it, the activity finishes and reports that it
 * closed, otherwise the URL loads in place. Back, the close button and a new intent with a true
 * "finish" extra each finish the activity and report closure.
 */
package com.privotec.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.WebViewJniBridge;
import com.privotec.mobile.acs.services.di.DI;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class WebViewActivity extends Activity {
	
	public static final int WEB_VIEW_MARGIN = 20;
	
	@Inject
	UtilsService mUtilsService;
	
	private boolean mWasInitialized = false;
	
	private String mSoundFile = "";
	
	/**
	 * These are static, so each new instance of this activity overwrites the view references left
	 * by an earlier one.
	 */
	private static WebView 			contentWebView;
	private static RelativeLayout 	relativeLayout;
	private static ImageButton		imgButton;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// Fetched from the root injector here; onWindowFocusChanged needs it to hide the system
		// UI.
		mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
		
        super.onCreate(savedInstanceState);
		
		initRelativeLayout();
		
		addWebViewToLayout();
		
		addImageButtonToLayout();
        
        // The three helpers must run in this order, because the last two add their views to the
        // relativeLayout that the first one creates.
        setContentView(relativeLayout);

	}
	
	/**
	 * Called when an intent reaches an instance that already exists; only a true "finish" extra
	 * has any effect, and other intents are ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		//Intent to finish the WebViewActiviy
		if(intent.getBooleanExtra("finish", false)) {
			stopWebView();
		}
	}
	
	private void initRelativeLayout() {
		
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		
		relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(p);
	}
	
	private void addWebViewToLayout() {
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		
		contentWebView = new WebView(this);
		
		// These fixed 20-pixel margins are temporary; onWindowFocusChanged replaces them with
		// margins computed from the intent extras.
		webViewParams.bottomMargin	= WEB_VIEW_MARGIN;
		webViewParams.topMargin		= WEB_VIEW_MARGIN;
		webViewParams.leftMargin	= WEB_VIEW_MARGIN;
		webViewParams.rightMargin	= WEB_VIEW_MARGIN;
		
		relativeLayout.addView(contentWebView, webViewParams);
	}
	
	private void addImageButtonToLayout() {
		// The button starts out filling its parent; onWindowFocusChanged later shrinks it with
		// margins to the box of its image.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		imgButton = new ImageButton(this);
		imgButton.setBackgroundDrawable(null);
		imgButton.setScaleType(ImageView.ScaleType.FIT_XY);
		imgButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeActivity(v);
			}
		});
		relativeLayout.addView(imgButton, p);
	}
	
	/**
	 * Splits the raw encoded query on '&', takes each part up to its first '=' as a name and
	 * decodes it; the LinkedHashSet drops duplicates and keeps the order in which names first
	 * appear. Example: "a=1&b&a=2" gives {a, b}. Opaque URIs such as mailto throw.
	 */
	private Set<String> getQueryParameterNames(Uri oUri) {
	    if (oUri.isOpaque()) {
	        throw new UnsupportedOperationException("This isn't a hierarchical URI.");
	    }

	    String query = oUri.getEncodedQuery();
		
	    if (query == null) {
	        return Collections.emptySet();
	    }

	    Set<String> names = new LinkedHashSet<String>();
	    int start = 0;
	    do {
	        int next = query.indexOf('&', start);
	        int end = (next == -1) ? query.length() : next;

	        int separator = query.indexOf('=', start);
	        // An '=' past this part belongs to a later parameter, so a name with no value runs to
	        // the end of its part.
	        if (separator > end || separator == -1) {
	            separator = end;
	        }

	        String name = query.substring(start, separator);
	        names.add(Uri.decode(name));

	        // Move start to end of name.
	        start = end + 1;
	    } while (start < query.length());

	    return Collections.unmodifiableSet(names);
	}
	
	private void setWebViewOnLayout() {
		
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	  // Runs the setup only on the first gain of focus, once the window has been laid out and the
	  // root view's size can be read; mWasInitialized stops later focus changes from repeating it.
	  if(hasFocus && !mWasInitialized) {
		  if (hasFocus) {
				mUtilsService.hideSystemUI(this.getWindow());
			}
		  
		  final Activity activity = this;
		  contentWebView.setWebViewClient(new WebViewClient() {
		      @Override
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	  // mailto links are neither passed on nor loaded, and returning true still keeps
		    	  // the web view from navigating to them.
		    	  if(!url.startsWith("mailto:")) {
		    		  
		    		  Uri uri = Uri.parse(url);
		    		  
		    		  Set<String> s = getQueryParameterNames(uri);
		    		  
		    		  String[] myKeys = new String[s.size()];
		    		  String[] myValues = new String[s.size()];
		    		  
		    		  int i=0;
		    		  for(String k : s) {
		    			  myKeys[i] = k;
		    			  // getQueryParameter returns the first decoded value for a key, so for a
		    			  // repeated key only that value reaches the bridge; keys and values stay
		    			  // paired by index.
		    			  myValues[i] = uri.getQueryParameter(k);
		    			  i++;
		    		  }
		    		  
		    		  WebViewJniBridge cppSide = new	WebViewJniBridge ();
		    		  
		    		  if( cppSide.shouldOverrideUrlLoading(uri.getScheme(), myKeys, myValues)) {
		    			  
		    			  activity.finish();
		    			  boolean bokURL = true;
		    			  // A moreapps scheme reports closure with false; every other scheme the
		    			  // bridge accepts reports true.
		    			  if(uri.getScheme().equalsIgnoreCase("moreapps")) {
		    				  bokURL = false;
		    			  }
		    			  cppSide.onWebViewClosed(mSoundFile, bokURL);
		    			  
		    		  } else {
		    			  view.loadUrl(url);
		    		  }
		    	  }
		    	  
		    	  return true;
		      }
		    });
		  
		  	//Retrieve root view size
		  	float rWidth = contentWebView.getRootView().getWidth();
		  	float rHeight = contentWebView.getRootView().getHeight();
		  
		  	//Retreive the scale factor
		  	WebViewJniBridge cppSide = new	WebViewJniBridge ();
		  	// Screen pixels per design unit, used only to size the close-button image; for
		  	// example, a 1920-pixel root with a design width of 960 gives a scale of 2.
		  	float scaleWidth = rWidth / cppSide.getDesignResolutionWidth();
		  	float scaleHeight = rHeight / cppSide.getDesignResolutionHeight();
		  	
			Bundle bundle = getIntent().getExtras();
			
			String url = bundle.getString("url");
			float x = bundle.getFloat("x");
			float y = bundle.getFloat("y");
			float width = bundle.getFloat("width");
			float height = bundle.getFloat("height");
			float btnX = bundle.getFloat("closeBtnX");
			float btnY = bundle.getFloat("closeBtnY");
			
			String btnFile = bundle.getString("closeBtnFilename");
			
			mSoundFile  = bundle.getString("closeBtnSoundFile");
			
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentWebView.getLayoutParams();
			
			// x, y, width and height are percentages of the root view, with (x, y) the centre and
			// y measured from the bottom; each margin is the gap from the box to one edge.
			// Example: x=50 and width=80 on a 1000-pixel root give left and right margins of 100
			// pixels.
			mlp.setMargins((int)((x-width/2.0f)*rWidth/100.0), (int)((100.0f-y-height/2.0f)*rHeight/100.0), (int)((100.0f-x-width/2.0f)*rWidth/100.0), (int)((y-height/2.0f)*rHeight/100.0));
			contentWebView.setLayoutParams(mlp);
			
			//Set the close button image
			RepositoryService rs = DI.getRootInjector().getInstance(RepositoryService.class);
			Bitmap btnImage = BitmapFactory.decodeFile(rs.resolveFilename(btnFile));
			imgButton.setImageBitmap(btnImage);
			
			ViewGroup.MarginLayoutParams btnMlp = (ViewGroup.MarginLayoutParams) imgButton.getLayoutParams();
			
			// A missing or unreadable image gives a zero-size box, so the button shrinks to the
			// single point (btnX, btnY).
			int btnH=btnImage == null ? 0 : (int) (btnImage.getHeight()*scaleHeight);
			int btnW=btnImage == null ? 0 : (int) (btnImage.getWidth()*scaleWidth);
			
			// Centres the button on (btnX, btnY), given as percentages with y from the bottom, by
			// moving each edge in by half the scaled image size.
			btnMlp.setMargins((int)(btnX*rWidth/100.0-btnW/2), (int) ((100.0f-btnY)*rHeight/100.0-btnH/2) , (int)((100.0f-btnX)*rWidth/100.0-btnW/2),  (int) (btnY*rHeight/100.0-btnH/2));
			imgButton.setLayoutParams(btnMlp);
			
			// Asks for a new layout pass so that the changed margins take effect.
			contentWebView.getParent().requestLayout();
			
			contentWebView.loadUrl(url);
		  	
		  	mWasInitialized = true;
	  	}
	}
	
	@Override
	public void onBackPressed() {
		stopWebView();
	}
	
	public void closeActivity(View v) {
		stopWebView();
	}
	
	/**
	 * Every close path ends here: the activity finishes and the native side is told it closed,
	 * with the close sound file and true.
	 */
	private void stopWebView() {
		
		finish();
		WebViewJniBridge cppSide = new	WebViewJniBridge ();
		cppSide.onWebViewClosed(mSoundFile, true);
	}
}
