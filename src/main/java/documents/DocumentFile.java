/*
 * Abstract handle on a storage-framework document that remembers its parent; fromTreeUri is the
 * entry point and yields the root of a granted tree.
 */
package documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Represents a file or directory.
 *
 */
public abstract class DocumentFile{
	
	private final DocumentFile parent;
	
	DocumentFile(DocumentFile parent){
		this.parent = parent;
		
		return;
		}
	
	public static DocumentFile fromTreeUri(final Context context, final Uri treeUri){
		// Resolves the tree URI to the URI of the tree's own root document, which is why the
		// returned root has no parent.
		final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
		
		return new TreeDocumentFile(null, context, docUri);
	}
	
	public abstract boolean exists();
	
	public abstract DocumentFile createFile(String mimeType, String displayName);
	
	public abstract boolean canWrite();
	
	public abstract Uri getUri();

}
