/*
 * A content provider for the sample clone that logs its creation to Events.seen and answers call.
 * Query, getType, insert, delete and update do nothing and return null or 0.
 */
package clone.sample;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Answers a call with the method and the package of the context it runs in.
 */
public class SampleProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // The log entry shows whether, and in what order relative to other components, the
        // provider was created. Returning true reports a successful start.
        Events.seen.add("provider onCreate");
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        // The answer is the method, a space, then the package: method "ping" in package
        // com.example.alpha gives "ping com.example.alpha". The arg and the extras are ignored.
        answer.putString("answer", method + " " + getContext().getPackageName());
        return answer;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
