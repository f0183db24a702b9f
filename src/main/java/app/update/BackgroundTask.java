/*
 * Runs one of three kinds of background work on an AsyncTask, chosen by mode. Mode 0 downloads
 * update files through an UpdateManager, mode 1 computes a grid view's content width, and any
 * other value downloads and scales an image for a ResourceManager. doInBackground does the work
 * off the UI thread, and onPostExecute applies the result to target on the UI thread. The result
 * type therefore depends on the mode: a ListResult, an Integer or an ImageResult. Mode 0 can only
 * be chosen through the two-argument constructor.
 */
package app.update;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.grid.RowData;
import app.image.ImageResult;
import app.image.ResourceManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ImageListener;
import app.util.TokenPair;

import e.client.g2.views.ClassicGridDataView;

import https.ClientFiles;
import https.RequestParams;

import java.io.InputStream;
import java.util.Iterator;

public final class BackgroundTask extends AsyncTask {
	public final Object target;
	/**
	 * 0, 1, or image mode for any other value; every callback switches on it to decide how to cast
	 * target and the output.
	 */
	public int mode;
	
	public BackgroundTask(ResourceManager rm) {
		this(rm, 2);
	}
	
	public BackgroundTask(e.client.g2.views.ClassicGridDataView gridView) {
		this(gridView, 1);
	}
	
	public BackgroundTask(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final Object doInBackground(Object[] object) {
		switch(mode) {
			case 0:
				ClientFiles clientFiles = (ClientFiles)object[0];
		    	UpdateManager updManager = (UpdateManager)target;
				return updManager.downloadFiles(clientFiles);

			case 1:
	             ClassicGridDataView classicGridDataView = (ClassicGridDataView)target;
	             return classicGridDataView.computeContentWidth(classicGridDataView.rows.size());

    	}
 	
		// Image mode expects these params in order: key URL, ImageListener, TokenPair, and
		// RequestParams, which may be null.
		String key = (String)object[0];
		ImageListener listener = (ImageListener)object[1];
		TokenPair trustStore = (TokenPair)object[2];
		RequestParams requestParams = (RequestParams)object[3];
 
		Bitmap bitmap = null;
		// Tries the key as given first. If that fails and the key is not https, it tries the key
		// with its scheme switched to https. If that also fails, or the key was already https, it
		// makes one more try with the original key, but only when requestParams asks for a secure
		// connection. bitmap stays null if every attempt fails.
		try (InputStream in = XmlUtils.openImageStream(key, trustStore)) {
			bitmap = BitmapFactory.decodeStream(in);

		} catch (Exception e1) {
			FileLog.error("Util", "Could not download image, " + e1.getMessage());
  
			if (!key.toLowerCase().startsWith("https")) {
				// Given URL is not a secure URL so we will try to replace its http scheme with https.
  
				String secureKey = key.replaceFirst("(?i)^http", "https");
				try (InputStream in = XmlUtils.openImageStream(secureKey, trustStore)) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e2) {
					FileLog.error("Util", "Could not download image with secure URL, error message: " + e2.getMessage());
 
					if (requestParams != null && requestParams.secure) {
						FileLog.info("Util", "Retrying image download over a secure connection.");

						try (InputStream in = XmlUtils.openImageStream(key, trustStore)) {
							bitmap = BitmapFactory.decodeStream(in);
						} catch (Exception e3) {
							FileLog.error("Util", "Could not download image on retry, error message: " + e3.getMessage());
						}
					}
				}
			} else if (requestParams != null && requestParams.secure) {
				FileLog.info("Util", "Retrying image download over a secure connection.");

				try (InputStream in = XmlUtils.openImageStream(key, trustStore)) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e2) {
					FileLog.error("Util", "Could not download image on retry, error message: " + e2.getMessage());
				}
			}
		}
 
		// Optional w and h query parameters give the maximum size. An absent parameter leaves the
		// bound at 0, which disables scaling, and a non-numeric value falls back to 50.
		String paramWidth = null;
		try {
			paramWidth = Uri.parse(key).getQueryParameter("w");
		} catch (Exception e2) {
			e2.printStackTrace();
			Log.e("RemoteImageUrlParser", "Error getting parameter from url. Make sure that url and key are not empty");
		}

		int width = 0;
		if (!TextUtils.isEmpty(paramWidth)) {
			try {
				width = Integer.parseInt(paramWidth);
			} catch (NumberFormatException unused) {
				Log.e("RemoteImageUrlParser", "Setting width parameter to 50, only to avoid app to crash.");
				width = 50;
			}
		}

		String paramHeight = null;
		try {
			paramHeight = Uri.parse(key).getQueryParameter("h");
		} catch(Exception e2) {
			e2.printStackTrace();
			Log.e("RemoteImageUrlParser", "Error getting parameter from url. Make sure that url and key are not empty");
		}

		int height = 0;
		if (!TextUtils.isEmpty(paramHeight)) {
			try {
				height = Integer.parseInt(paramHeight);
			} catch (NumberFormatException unused) {
				Log.e("RemoteImageUrlParser", "Setting height parameter to 50, only to avoid app to crash.");
				height = 50;
			}
		}

		if (bitmap != null) {
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();
			// Scales only when both bounds are set and the image exceeds either one, and never
			// upscales. E.g. 400x200 into 100x100: the ratio is 2, and 100/100 = 1 is not greater,
			// so height = 100/2 = 50 and width = 100. A 200x400 image instead gives width =
			// 100*0.5 = 50 and height 100.
			if ((height > 0 && width > 0) && (imageWidth > width || imageHeight > height)) {
				float ratio = (float)imageWidth / (float)imageHeight;

				// Fit into the requested bounds, keeping the aspect ratio
				if ((float)width / (float)height > ratio) {
					imageWidth = (int)(height * ratio);
					imageHeight = height;
				} else {
					imageHeight = (int)(width / ratio);
					imageWidth = width;
				}
	
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
				// createScaledBitmap can hand back the same bitmap when the size is unchanged, so
				// the source is recycled only when a new one was made.
				if (scaledBitmap != bitmap) {
					bitmap.recycle();
					bitmap = scaledBitmap;
				}
			}
		}

		ImageResult result = new ImageResult();
		result.bitmap = bitmap;
		result.key = key;
		result.listener = listener;

		return result;
	}

	@Override
	public final void onCancelled() {
		switch (mode) {
			case 0:
				UpdateManager updManager = (UpdateManager)target;
				AutoUpdateUtil.clearDownloads(updManager.context);
				updManager.ready = false;
				break;

			default:
				super.onCancelled();
		}
	}

	@Override
	public final void onPostExecute(Object output) {
		switch (mode) {
			case 0:
		    	ListResult listResult = (ListResult)output;
		        UpdateManager updManager = (UpdateManager)target;

		        // A non-empty message means the download failed; the downloads are wiped and the
		        // manager finishes instead of offering the update.
		        if (!listResult.message.isEmpty()) {
		        	updManager.resultMessage = listResult.message;
		        	AutoUpdateUtil.clearDownloads(updManager.context);
		        	updManager.notifyFinished();
		        } else {
		        	// On success, the files are queued in pendingFiles and each listener is told
		        	// an update is ready.
		        	updManager.pendingFiles.addAll(listResult.items);
		        	Iterator<UpdateListener> it = updManager.listeners.iterator();
		        	while (it.hasNext()) {
		        		it.next().onHasUpdate();
		        	}
		        }
		        break;

			case 1:
	            Integer value = (Integer)output;
	            ClassicGridDataView classicGridDataView = (ClassicGridDataView)target;
	            // The recorded width only grows, so a smaller computed width leaves the layout
	            // alone. When there is a header row, the first row gets the new column widths
	            // before relayout.
	            if (value > classicGridDataView.screenWidth) {
	                classicGridDataView.screenWidth = value;

	                if (classicGridDataView.hasHeaderRow) {
	                    classicGridDataView.scrollController.setHeaderData((RowData) classicGridDataView.rows.get(0), classicGridDataView.columnWidths);
	                }
	                classicGridDataView.requestLayout();
	            }
	            break;

			default:
				ImageResult result = (ImageResult)output;
				Bitmap bitmap = result.bitmap;
				ImageListener listener = result.listener;
				String key = result.key;
 
				// A successful image is cached under its key before the listener hears of it; a
				// null bitmap is reported as a failure.
				if (bitmap != null) {
					ResourceManager.cacheBitmap(bitmap, key);
					listener.onImageLoaded(result.bitmap, key);
				} else {
					listener.onLoadFailed(key);
				}
		}
	}

	@Override
	public final void onProgressUpdate(Object[] object) {
		switch (mode) {
			case 0:
		        // Mode 0 ignores progress updates.
		        break;

			default:
				super.onProgressUpdate(object);
		}
	}
}
