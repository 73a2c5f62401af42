/*
 * Document inside a tree URI: existence and write checks go to DocumentHelper, and createFile asks
 * the content resolver for a child document and wraps its URI with this instance as parent.
 */
package documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class TreeDocumentFile extends DocumentFile{
	
	private Context context;
	private Uri uri;
	
	TreeDocumentFile(DocumentFile parent, Context context, Uri uri){
		super(parent);
		
		this.context = context;
		this.uri = uri;
		
		return;
		}
	
	private static Uri createDocument(Context context, Uri file, String mimeType, String displayName){
		try{
			// Any exception from the provider becomes null, so callers learn of failure only
			// through the null result.
			return DocumentsContract.createDocument(context.getContentResolver(), file, mimeType, displayName);
			} catch(Exception ex){
				return null;
				}
		}
	
	@Override
	public boolean exists(){
		return DocumentHelper.exists(context, uri);
		}
	
	@Override
	public DocumentFile createFile(String mimeType, String displayName){
		Uri result = createDocument(context, uri, mimeType, displayName);
		
		// A failed creation returns null, not an exception, and callers must check it.
		return (result != null) ? new TreeDocumentFile(this, context, result) : null;
		}
	
	@Override
	public boolean canWrite(){
		return DocumentHelper.canWrite(context, uri);
		}
	
	@Override
	public Uri getUri(){
		return uri;
		}

}
