/*
 * Runs one stream-writing job chosen by action on objects passed in as d, b and c. Action 1 writes
 * a DOM Document through the stream's connection, and other values except 0 write b as a string
 * through the stream itself. Both report to a ResultListener, calling onSuccess after the write or
 * onError with the exception, and log failures with distinct prefixes. Action 0 logs a service
 * connection in debug builds and then throws.
 */
package android.support.v4.media;

import android.content.ComponentName;
import android.os.IBinder;
import android.util.Log;

import app.log.FileLog;

import https.ServerStream;
import https.ResultListener;

import org.w3c.dom.Document;

/**
 * action selects what runs, and the types of d, b and c depend on it.
 */
public final class StreamWriteTask implements Runnable {
    /**
     * Fixed at construction; d, b and c must match the types the chosen branch casts to.
     */
    public final int action;
    public final Object d;
    public final Object b;
    public final Object c;

    public StreamWriteTask(Object d, Object b, Object c, int action) {
        this.action = action;
        this.d = d;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        switch (this.action) {
	        case 0: {
	        	if (MediaBrowserCompat.DEBUG) {
                    Log.d("MediaBrowserCompat", "MediaServiceConnection.onServiceConnected name=" + (ComponentName) this.b + " binder=" + (IBinder) this.c);
                }
	        	// throw null raises NullPointerException, so case 0 never completes normally.
	        	throw null;
	        }
        	
	        case 1: {
	        	try {
	        		// d is the stream, b the document and c the listener.
	        		ServerStream stream = (ServerStream) this.d;
	        		Document document = (Document) this.b;
	        		// If onSuccess itself throws, control reaches the catch and onError is called
	        		// too.
	        		stream.connection.writeDocument(document);
	        		((ResultListener) this.c).onSuccess();
	            } catch (Exception ex) {
	            	// The "beginwriteD" prefix marks a failed document write; the default branch
	            	// uses "beginwriteS".
	            	FileLog.warn("ServerStream", "beginwriteD. " + ex.toString());
	        		((ResultListener) this.c).onError(ex);
                }
	        	break;
	        }
        	
	        // Any action other than 0 or 1 writes b as a string.
	        default: {
	        	// A non-String b fails the cast and goes to onError through the catch.
	        	try {
	        		((ServerStream) this.d).writeDocument((String) this.b);
	        		((ResultListener) this.c).onSuccess();
	            } catch (Exception ex) {
	            	FileLog.warn("ServerStream", "beginwriteS. " + ex.toString());
	        		((ResultListener) this.c).onError(ex);
                }
	        	break;
	        }
        }
    }
}
