/* Stand-in for androidx.core's FileProvider (androidx is not served here): only the member the app calls. */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
	/** A content:// Uri for the file under the given authority. */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority).encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
	}
}
