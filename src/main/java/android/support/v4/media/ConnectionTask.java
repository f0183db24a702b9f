/*
 * Runs one of several background jobs, chosen by action, on objects passed in as c and b. Action 1
 * reads one document from a server stream and hands it, or the error, to a listener. Action 2
 * fetches one resource for a ResourceManager, saves it on success, notifies the manager's handler,
 * then unregisters the session and lowers the manager's pending count. Other values reconnect a
 * ClientLayout, retrying session errors with a pause and posting the outcome as handler messages.
 * Action 0 logs a component in debug builds and then throws.
 */
package android.support.v4.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import app.client.handlers.DocumentReadListener;
import app.client.handlers.ServerVersionException;
import app.client.handlers.SessionException;
import app.log.FileLog;
import app.model.AuthFailure;

import e.client.view.ClientLayout;

import https.RequestParams;
import https.ServerStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Objects;

import org.w3c.dom.Document;

import resource.transfer.FileFetchSession;
import resource.transfer.ResourceBatch;
import resource.transfer.ResourceManager;

public final class ConnectionTask implements Runnable {
    /**
     * Fixed at construction; the caller must pass c and b of the types the matching branch in
     * run() casts to, or run() fails with ClassCastException.
     */
    public final int action;
    public final Object c;
    public final Object b;

    public ConnectionTask(Object c, Object b, int action) {
        this.action = action;
        this.c = c;
        this.b = b;
    }
    
    /**
     * On success the retry counter resets to 1 and message 1 is posted; a false result posts
     * message 2.
     */
    public final void reconnect() throws InterruptedException {
        // c must be a ClientLayout here; reconnect() is only reached from the default branch of
        // run().
        ClientLayout layout = (ClientLayout) this.c;
        Throwable error;
        try {
            // Set before connect(), whose reader thread checks it on the first document.
            layout.connectStarted = true;
            if (layout.connect()) {
                layout.reconnectAttempt = 1;
                layout.postEmptyMessage(1);
                return;
            }
            layout.postEmptyMessage(2);
            return;
        } catch (ServerVersionException e) {
            error = e;
        } catch (CertificateException e) {
            error = e;
        } catch (SessionException e) {
            error = e;
        }
        // Session errors are retried until the reconnect limit is reached
        if (error instanceof SessionException) {
            // Each retry sleeps 500 ms, bumps the counter, posts message 7 with b, then recurses.
            // With attempt 1 and max 3, two retries and about 1 s of sleep.
            if (layout.reconnectAttempt < layout.maxReconnects) {
                Thread.sleep(500L);
                layout.reconnectAttempt++;
                layout.postMessage(7, (Exception) this.b);
                reconnect();
                return;
            }
        }
        // Version and certificate errors, or exhausted retries, show the message and post 2 with
        // an AuthFailure. getMessage may be null.
        AuthFailure authentication = new AuthFailure();
        // error is always set here, since every path that skips the early returns went through one
        // of the catch blocks.
        String message = error.getMessage();
        layout.showMessage(1, message);
        // The AuthFailure is built with no details, so the message text reaches the user only
        // through showMessage.
        layout.postMessage(2, authentication);
    }
    
    @Override
    public final void run() {
        // action selects the task; the types of c and b depend on it.
        switch (this.action) {
        case 0:
        	if (MediaBrowserCompat.DEBUG) {
                Objects.toString((ComponentName) this.b);
            }
        	// throw null raises NullPointerException.
        	throw null;
        case 1:
        	try {
        		// c is the stream being read and b the listener that receives the document.
        		Document document = ((ServerStream) this.c).connection.readDocument();
        		((DocumentReadListener) this.b).onDocumentRead(document, null);
        	} catch (Exception e) {
        		// Errors after the stream is closed are expected and not logged. An exception
        		// thrown by the listener lands here too, so it is called again with an error.
        		if (!((ServerStream) this.c).closed) {
        			// The tag and prefix mark a failed document read in the log.
        			FileLog.warn("ServerStream", "beginReadD" + e.toString());
        		}
        		((DocumentReadListener) this.b).onDocumentRead(null, e);
        	}
        	return;
        case 2: {
        	ResourceManager manager = (ResourceManager) this.c;
        	ResourceBatch batch = (ResourceBatch) this.b;
        	Context context = manager.context;
        	RequestParams cache = manager.connectionParams;
        	// A new session per task, so a cancel flag set on one fetch does not affect other
        	// batches.
        	FileFetchSession session = new FileFetchSession();
        	session.cancelled = false;
        	session.context = context;
        	session.connectionParams = cache;
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	// Registered so onCancel can flag this session, under the same lock onCancel holds.
        	synchronized (manager.activeSessions) {
        		manager.activeSessions.add(session);
        	}
        	try {
        		// Saved only when the fetch succeeded, but message 2 is sent either way so
        		// listeners learn of failure too.
        		if (session.fetchResource(batch.resource)) {
        			manager.saveResource(batch.resource);
        		}
        		Handler handler = manager.handler;
        		// The batch is sent as the message object, so the receiver can tell which resource
        		// finished.
        		handler.sendMessage(handler.obtainMessage(2, batch));
        	} finally {
        		// The finally block runs even when fetchResource or saveResource throws, so the
        		// session is always removed and the count always lowered.
        		synchronized (manager.activeSessions) {
        			manager.activeSessions.remove(session);
        		}
        		try {
        			stream.close();
        		} catch (IOException e) {
        		}
        		synchronized (manager) {
        			// Lowered under the manager's own lock, which is separate from the
        			// activeSessions lock used above.
        			manager.pendingCount--;
        		}
        	}
        	return;
        }
        // Every action other than 0, 1 and 2 is a reconnect, so c must be a ClientLayout.
        default: {
	        try {
	            // Interruption during a retry sleep ends the attempt silently, posting no message.
	            reconnect();
	        } catch (InterruptedException interruptedException) {
	        }
	        return;
        }
        }
    }
}
