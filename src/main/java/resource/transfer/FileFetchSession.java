/*
 * Downloads one resource over a ServerStream using an XML handshake. It sends a fetchfile request
 * naming the resource and the screen density, and reads back a file element giving a length and a
 * dpi. It then acknowledges with begin, copies the raw bytes into memory until the stream ends,
 * and confirms with done. The outcome is written into the caller's TransferResult, and the
 * cancelled flag can stop the copy between bytes.
 */
package resource.transfer;

import android.content.Context;

import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.TransferResult;

import https.LimitedInputStream;
import https.RequestParams;
import https.ServerStream;
import https.SocketTransport;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.w3c.dom.Element;

public final class FileFetchSession {
    public Context context;
    public RequestParams connectionParams;
    public boolean cancelled;
    
    /**
     * Returns true only when the copy reached the end and done was sent; on failure result.error
     * holds the exception and result.data is left unset.
     */
    public final boolean fetchResource(TransferResult result) {
        ServerStream stream = null;
        boolean success = false;
        ByteArrayOutputStream memStream = new ByteArrayOutputStream();
        try {
            stream = new ServerStream(context, this.connectionParams);
            stream.writeDocument((("<fetchfile protocol=\"1\" platform=\"android\" dpi=\"" + Integer
                    .toString(context.getResources().getDisplayMetrics().densityDpi)) + "\" >") + result.message + "</fetchfile>");
            Element fileElement = stream.readDocument("file");
            // Missing attributes default to 0.
            int totalLen = XmlUtils.getIntAttr(fileElement, "len", 0);
            int dpi = XmlUtils.getIntAttr(fileElement, "dpi", 0);
            stream.writeDocument("<begin/>");
            LimitedInputStream lis = new LimitedInputStream();
            lis.count = 0L;
            // The file bytes follow without NUL framing, so they are read from the socket's own
            // input; only the TCP transport can carry them.
            lis.source = ((SocketTransport) stream.connection).bufferedIn;
            lis.limit = totalLen;
            boolean finished = false;
            // cancelled is checked before each byte, so a cancel takes effect at the next loop
            // pass.
            while (!this.cancelled) {
                int byteIn = lis.read();
                if (byteIn == -1) {
                    memStream.flush();
                    stream.writeDocument("<done/>");
                    // The dpi the server reported for the file, not the device density, is handed
                    // back through result.code.
                    result.code = dpi;
                    result.data = memStream.toByteArray();
                    finished = true;
                    break;
                }
                memStream.write(byteIn);
            }
            if (!finished) {
            	// Reaching here means cancelled was seen first; this exception is caught below, so
            	// a cancelled fetch is stored in result.error and logged like any other failure.
            	throw new CancellationException();
            }
            success = true;
        } catch (FileNotFoundException e) {
            // A missing file is recorded but not logged.
            result.error = e;
        } catch (Exception ec) {
            result.error = ec;
            FileLog.errorWithException("FileTransferSession", "Error fetching resource " + result.message, ec);
        } finally {
            // Closing runs on every path; a close error is only logged and does not change the
            // returned value.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioExcep) {
                    FileLog.errorWithException("FileTransferSession", "Failure in Close", ioExcep);
                }
            }
        }
        return success;
     }
}
