/*
 * Runnable that holds a context, ad unit id, request builder and load listener from construction
 * and, when run, passes them to a new hr whose a() is called. An IllegalStateException thrown
 * there is handed to kd0 with the tag "AppOpenAd.load" and does not escape run().
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.internal.ads.hr;
import com.google.android.gms.internal.ads.kd0;

public final class AppOpenAdLoader implements Runnable{
	
	public final Context context;
	
	public final String adUnitId;
	
	public final c_2 requestBuilder;
	
	public final OpenAd.AdLoadListener loadCallback;
	
	public AppOpenAdLoader(Context context, String adUnitId, c_2 requestBuilder, OpenAd.AdLoadListener loadCallback){
		this.context = context;
		this.adUnitId = adUnitId;
		this.requestBuilder = requestBuilder;
		this.loadCallback = loadCallback;
		
		return;
		}
	
	@Override
	public final void run(){
		Context context = this.context;
		String adUnitId = this.adUnitId;
		c_2 requestBuilder = this.requestBuilder;
		OpenAd.AdLoadListener loadCallback = this.loadCallback;
		try{
			// requestBuilder.a() is evaluated inside the try, so an IllegalStateException thrown
			// while building the request is caught here as well.
			new hr(context, adUnitId, requestBuilder.a(), loadCallback).a();
			} catch(IllegalStateException ex){
				kd0.c(context).b(ex, "AppOpenAd.load");
				}
		
		return;
		}

}
