/*
 * Shows a remote image in an ImageView sized from XML attributes. The constructor reads preferred,
 * minimum and maximum width and height and clamps each preferred size. It then applies the limits
 * to the ImageView, adds size and quality query parameters to the decoded src, and calls
 * loadSource. loadSource either shows a cached bitmap at once or asks imageCache to load it, and
 * the result comes back through onImageLoaded or onLoadFailed. When mediaSession is set, both
 * callbacks also copy the shown bitmap into imageView, reveal overlay and hide progressBar, so
 * those three views must then be non-null.
 */
package app.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.consafelogistics.x2client.R;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.image.ResourceManager;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ClientHelper;
import app.model.ImageListener;

public final class RemoteImageWidget extends SizedView implements ImageListener
{
	public RelativeLayout overlay;
	public ProgressBar progressBar;
    public ImageView imageView;
    public android.support.v4.media.session.SettingsLoader mediaSession;
    
	public Context context4;
	public int prefHeight = 0;
	public int prefWidth = 0;
	public int minHeight = 0;
	public int minWidth = 0;
	public ImageView image;
	public String sourceUrl;
	public ResourceManager imageCache;
	
	@Override
	public int getMinWidth()
	{
		return this.minHeight;
	}
	
	@Override
	public int getMinHeight()
	{
		return this.minWidth;
	}
	
	@Override
	public int getMaxWidth()
	{
		return this.prefHeight;
	}
	
	@Override
	public int getMaxHeight()
	{
		return this.prefWidth;
	}
	
	/**
	 * A null or empty url is logged and ignored, and sourceUrl and the image stay unchanged.
	 * Otherwise sourceUrl is recorded first, because onLoadFailed caches under it.
	 */
	public void loadSource(String url)
	{
        if (TextUtils.isEmpty(url)) {
            FileLog.debug("G2RemoteImage", "Source cannot be null or empty");
            return;
        }
        
        this.sourceUrl = url;
        
        // A cached bitmap is read from the static ResourceManager.cache and shown without a
        // request.
        if (this.imageCache.isCached(url))
        {
            this.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Bitmap bitmap = ResourceManager.cache.get(url);
            this.image.setImageBitmap(bitmap);
        }
        else
        {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // host must be a LayoutManager, or this cast throws; its token and connectionParams go
            // with the request.
            LayoutManager layout = (LayoutManager) this.host;
            this.imageCache.load(this, url, layout.token, layout.connectionParams);
        }
        
	}


    @Override
    public void onLoadFailed(String resourceUrl)
    {
        FileLog.warn("G2RemoteImage", "The resource " + resourceUrl + " failed to load.");
        // The bundled nocamera bitmap replaces the failed image, and the cast requires the
        // resource to be a BitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) this.context4.getResources().getDrawable(R.drawable.nocamera);
        
        if (drawable != null)
        {
            Bitmap dummyImage = drawable.getBitmap();
            this.image.setImageBitmap(dummyImage);
            
            if (this.mediaSession != null)
            {
                final ImageView target = this.imageView;
                final View overlayView = this.overlay;
                final View progress= this.progressBar;
                // The placeholder is read back from image and passed to cacheBitmap under
                // sourceUrl, not resourceUrl, and is then mirrored into imageView.
                Bitmap bitmap = ((BitmapDrawable) (this.image.getDrawable())).getBitmap();
                this.imageCache.cacheBitmap(bitmap, this.sourceUrl);
                target.setImageBitmap(bitmap);
                target.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }

        }
        else
        {
            FileLog.warn("G2RemoteImage", "The image resource nocamera could not be found.");
        }
        
    }

    @Override
    public void onImageLoaded(Bitmap resource, String resourceUrl)
    {
        // image always shows the loaded bitmap. imageView receives the same bitmap, read back from
        // image, only when mediaSession is set.
        this.image.setImageBitmap(resource);
        
        if (this.mediaSession != null)
        {
            final ImageView target = this.imageView;
            final View overlayView = this.overlay;
            final View progress= this.progressBar;
            target.setImageBitmap(((BitmapDrawable) (this.image.getDrawable())).getBitmap());
            target.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }
        
    }


    @Override
    public boolean isExpanded()
    {
        return false;
    }


	@Override
	public View getView()
	{
		return this.image;
	}


	public RemoteImageWidget(ClientHelper parent, Context context, Node dataSource)
	{
		super(parent, context, dataSource);
		this.sourceUrl = "";
		this.context4 = context;
		this.imageCache = new ResourceManager();
		this.image = new ImageView(context);
		String src;
		// parent must be a LayoutManager, and its parseWidth and parseHeight turn each attribute
		// string into a size; the string is "" when the attribute is absent.
		LayoutManager layout = (LayoutManager) parent;
        int prefWidthVal = layout.parseWidth(XmlUtils.getAttrOrDefault(dataSource, "prefWidth", ""));
        this.prefWidth = prefWidthVal;
        int minWidthVal = layout.parseWidth(XmlUtils.getAttrOrDefault(dataSource, "minWidth", ""));
        this.minWidth = minWidthVal;
        int maxWidthVal = layout.parseWidth(XmlUtils.getAttrOrDefault(dataSource, "maxWidth", ""));
        
        int prefHeightVal = layout.parseHeight(XmlUtils.getAttrOrDefault(dataSource, "prefHeight", ""));
        this.prefHeight = prefHeightVal;
        int minHeightVal = layout.parseHeight(XmlUtils.getAttrOrDefault(dataSource, "minHeight", ""));
        this.minHeight = minHeightVal;
        int maxHeightVal = layout.parseHeight(XmlUtils.getAttrOrDefault(dataSource, "maxHeight", ""));
        
        src = XmlUtils.getAttrOrDefault(dataSource, "src", "");
        // This is computed from the unclamped preferred sizes. So w and h are added whenever both
        // values parse to nonzero, even if clamping later changes them.
        boolean hasPrefHeights = (prefWidthVal != 0 && prefHeightVal != 0);
        // An empty src returns before clamping. prefWidth and prefHeight then keep their parsed
        // values, the ImageView gets no size limits, and nothing loads.
        if (TextUtils.isEmpty(src)) {
            FileLog.debug("G2RemoteImage", "Source cannot be null or empty");
            return;
        }
        // The maximum is checked first, and the minimum only when the maximum did not apply. With
        // min 50 and max 200, a pref of 300 gives 200 and a pref of 20 gives 50.
        if (prefWidthVal > maxWidthVal) {
            this.prefWidth = maxWidthVal;
        } else if (prefWidthVal < minWidthVal) {
            this.prefWidth = minWidthVal;
        }
        if (prefHeightVal > maxHeightVal) {
            this.prefHeight = maxHeightVal;
        } else if (prefHeightVal < minHeightVal) {
            this.prefHeight = minHeightVal;
        }
        // The limits use the parsed values, not the clamped preferred sizes.
        this.image.setMinimumWidth(minWidthVal);
        this.image.setMaxWidth(maxWidthVal);
        this.image.setMinimumHeight(minHeightVal);
        this.image.setMaxHeight(maxHeightVal);
        
        // The src is URL-decoded first. Then w and h are set only when both preferred sizes were
        // nonzero, and q only when imageQuality is nonzero.
        String resolvedSrc = Uri.decode(src);
        if (hasPrefHeights) {
            // w and h carry the clamped sizes, so the example above gives w=200.
            resolvedSrc = XmlUtils.setQueryParameter(resolvedSrc, "w", String.valueOf(this.prefWidth));
            resolvedSrc = XmlUtils.setQueryParameter(resolvedSrc, "h", String.valueOf(this.prefHeight));
        }
        if (layout.imageQuality != 0) {
            resolvedSrc = XmlUtils.setQueryParameter(resolvedSrc, "q", String.valueOf(layout.imageQuality));
        }
        this.loadSource(resolvedSrc);
		
	}

	/**
	 * Only initializes the SizedView base, so image, imageCache and sourceUrl stay null.
	 * loadSource cannot be used until they are set.
	 */
	public RemoteImageWidget(ClientHelper parent, Context context, Node dataSource, int mode)
	{
		super(parent, context, dataSource);
	}
}
