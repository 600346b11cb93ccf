/*
 * Loads images into image views, gesture target views and map marker icons through Picasso's
 * shared instance, and is reached through one lazily built instance. loadResource turns a "SOURCE
 * | NAME" or "SOURCE | CDN | NAME" string into a URL, using ImageCdn for everything except the URL
 * source, and skips the load when no URL results. loadMarkerIcon converts the loaded bitmap into a
 * marker icon and keeps its target in pendingTargets until a callback ends the request.
 */
package app.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quaridor.ccmd.ui.GestureTargetView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import app.fonts.ImageCdn;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ImageLoader {
	/**
	 * Set only through setContext, which stores the application context rather than the one passed
	 * in, so an activity is not retained by this long-lived instance.
	 */
	private Context context;
	
	// Marker icon targets are held here until their load ends, as the image library keeps only weak references.
	private final Set<Target> pendingTargets = new HashSet<>();
	
	/**
	 * The instance is built when InstanceHolder is first initialised, which happens on the first
	 * call; JVM class initialisation runs that only once.
	 */
	public static ImageLoader getInstance() {
		return InstanceHolder.instance;
	}
	
	public void load(String path, ImageView target) {
		try {
			Picasso.get().load(path).into(target);
		}
		catch (ActionFailure e) { }
	}
	
	public void setContext(Context context) {
		try {
			this.context = context.getApplicationContext();
		}
		catch (ActionFailure e) { }
	}
	
	private static class InstanceHolder {
		public static final ImageLoader instance;

		static {
			ImageLoader i = null;
			try {
				i = new ImageLoader();
			}
			catch (ActionFailure e) { }
			finally {
				// Assigning in finally sets the final field on every path, leaving it null if the
				// constructor threw.
				instance = i;
			}
		}
	}
	
	private ImageLoader() { }
	
	public void loadResource(String fullPath, final GestureTargetView gestureTargetView) {
		// Source of the image: CDN or URL
		String imagePath = "";
		
		// CDN Image Identifier
		String cdn = "default";
		
		// Name of the image to resolve
		String imageType = "";
		
		// Resolved URL of the image
		String targetImage = "";
		
		// Partition the path
		String pathSegments[] = fullPath.split("\\|");
		
		// Syntax For Image
		// SOURCE | NAME
		// SOURCE | CDN | NAME
		
		if (pathSegments.length == 2) {
			
			// Split the path into segments
			imagePath = pathSegments[0].trim().toUpperCase(Locale.ROOT);
			imageType = pathSegments[1].trim();
		}
		
		// With three segments the middle part replaces the "default" CDN identifier that
		// two-segment paths keep.
		if (pathSegments.length == 3) {
			
			// Split the path into segments
			imagePath = pathSegments[0].trim().toUpperCase(Locale.ROOT);
			cdn = pathSegments[1].trim();
			imageType = pathSegments[2].trim();
		}
		
		//----------------------------------------------------------------
		// Get The Urls
		//----------------------------------------------------------------
		
		switch (imagePath) {
		//----------------------------------------------------------------
		// CDN Image
		//----------------------------------------------------------------
		case "CDN": 
			
			// For example "CDN | icons | star" calls resolveImagePath("CDN | icons", "star"), and
			// "CDN | star" passes "CDN | default".
			targetImage = ImageCdn.resolveImagePath(imagePath + " | " + cdn, imageType);
			break;
		
		//----------------------------------------------------------------
		// URL 
		//----------------------------------------------------------------
		case "URL" : 
			
			targetImage = imageType;
			break;
		
		default:
			
			// Any other source falls through to here with an empty source argument.
			targetImage = ImageCdn.resolveImagePath("", imageType);
			break;
		}
		
		// An empty or null URL skips the load entirely.
		if(!TextUtils.isEmpty(targetImage)){
			Picasso.get().load(targetImage).into(gestureTargetView);
		}
	}
	
	
	public void loadMarkerIcon(String path, final Marker marker) {
		try {
			Target target = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					// Removal comes first so the target is released even if building or setting
					// the icon fails.
					pendingTargets.remove(this);
					try {
						BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
						marker.setIcon(descriptor);
					}
					catch (ActionFailure e) { }
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable drawable) { pendingTargets.remove(this); }

				@Override
				public void onPrepareLoad(Drawable drawable) { }
			};
			// Added before into() so the target stays strongly reachable for the whole request;
			// both the success and failure callbacks remove it.
			pendingTargets.add(target);
			Picasso.get().load(path).into(target);
		}
		catch (ActionFailure ex) { }
	}
}
