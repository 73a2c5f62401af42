package documents;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

/**
 * Queries of one document through the content resolver. Any exception from the provider counts
 * as a missing document or no write access.
 */
class DocumentHelper{
	
	/**
	 * True when the provider returns a row for the document.
	 */
	static boolean exists(Context context, Uri self){
		final ContentResolver resolver = context.getContentResolver();
		
		Cursor c = null;
		try{
			c = resolver.query(self, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
			return c != null && c.getCount() > 0;
			} catch(Exception e){
				return false;
				} finally{
					closeQuietly(c);
					}
		}
	
	/**
	 * Needs the granted write permission, a MIME type, and a flag that allows deleting, creating
	 * inside a directory, or writing a file.
	 */
	static boolean canWrite(Context context, Uri self){
		if(context.checkCallingOrSelfUriPermission(self, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED){
			return false;
			}
		
		String type = null;
		int flags = 0;
		Cursor c = null;
		try{
			c = context.getContentResolver().query(self, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS}, null, null, null);
			if(c != null && c.moveToFirst()){
				type = c.getString(0);
				flags = c.getInt(1);
				}
			} catch(Exception e){
				} finally{
					closeQuietly(c);
					}
		
		if(TextUtils.isEmpty(type)){
			return false;
			}
		
		if((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0){
			return true;
			}
		
		if(DocumentsContract.Document.MIME_TYPE_DIR.equals(type)){
			return (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
			}
		
		return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
		}
	
	private static void closeQuietly(Cursor c){
		if(c != null){
			try{
				c.close();
				} catch(Exception ignored){
					}
			}
		}

}
