/*
 * Creates parcelable objects from a Parcel, and arrays for them, choosing the type by an index
 * fixed at construction. The two methods must agree for each index, so one instance serves as the
 * CREATOR for one type. Most branches delegate to a type's own constructor or creator; a few read
 * fields inline in a fixed order that must match how they were written.
 */
package android.support.v4.media;

import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import app.ResultReceiver2;
import app.layout.KeyedEntry;

/**
 * A single creator for several parcelable types; the type index picks which one.
 */
public final class ParcelableCreator implements Parcelable.Creator {
    /**
     * Selects the parcelable type for both methods and is fixed at construction. Indexes 0 to 9
     * map to specific types; any other value maps to KeyedEntry.
     */
    public final int type;

    /**
     * Any int is accepted; values outside 0 to 9 select KeyedEntry.
     */
    public ParcelableCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (type) {
            // The MediaItem constructor reads the parcel itself.
            case 0: return new MediaBrowserCompat.MediaItem(source);
            case 1: {
                // MediaDescriptionCompat.CREATOR
                MediaDescription obj =
                        MediaDescription.CREATOR.createFromParcel(source);
                // A null framework description yields null, not an empty compat object.
                if (obj != null) {
                    Bundle bundle = obj.getExtras();
                    // Stays null when the extras are absent or hold no media URI.
                    Uri mediaUri = null;
                    if (bundle != null) {
                        // Sets the bundle's class loader before the Uri is read out of it.
                        MediaSessionCompat.ensureClassLoader(bundle);
                        mediaUri = (Uri) bundle.getParcelable("android.support.v4.media.description.MEDIA_URI");
                    }
                    // A URI found in the extras takes precedence over the description's own media
                    // URI, as the constructor call below shows.
                    if (mediaUri != null) {
                        // If the extras hold only the URI and the null-bundle flag (size 2),
                        // nothing else was carried, so the extras become null.
                        if (bundle.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                                && bundle.size() == 2) {
                            bundle = null;
                        } else {
                            // Remove the media URI and the null bundle flag from the extras.
                            bundle.remove("android.support.v4.media.description.MEDIA_URI");
                            bundle.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG");
                        }
                    }
                    // The framework fields are copied as they are; only the extras and media URI
                    // are adjusted above.
                    MediaDescriptionCompat description = new MediaDescriptionCompat(obj.getMediaId(),
                            obj.getTitle(), obj.getSubtitle(), obj.getDescription(), obj.getIconBitmap(),
                            obj.getIconUri(), bundle, mediaUri != null ? mediaUri : obj.getMediaUri());
                    return description;
                }
                return null;
            }
            // The MediaMetadataCompat constructor reads the parcel itself.
            case 2: return new MediaMetadataCompat(source);
            // Reads an int and then a float, and this order must match how the rating was written.
            case 3: return new RatingCompat(source.readInt(), source.readFloat());
            // Delegates to QueueItem's own creator.
            case 4: return MediaSessionCompat.QueueItem.CREATOR.createFromParcel(source);
            case 5: {
                // MediaSessionCompat.ResultReceiverWrapper.CREATOR
                MediaSessionCompat.ResultReceiverWrapper obj = new MediaSessionCompat.ResultReceiverWrapper(ResultReceiver.CREATOR.createFromParcel(source));
                // The platform ResultReceiver is read first and then wrapped.
                return obj;
            }
            case 6: {
                // A null class loader makes Parcel fall back to its default loader.
                Parcelable inner = source.readParcelable(null);
                // A null second argument passes no extra data with the token.
                return MediaSessionCompat.Token.fromToken(inner, null);
            }
            case 7: {
                // ParcelableVolumeInfo.CREATOR
                ParcelableVolumeInfo obj = new ParcelableVolumeInfo(0, 0, 0, 0, 0);
                // Fields are read in the order volumeType, controlType, maxVolume, currentVolume,
                // audioStream. The writer must use the same order, so do not sort them.
                obj.volumeType = source.readInt();
                // Each readInt replaces the placeholder zeros passed to the constructor.
                obj.controlType = source.readInt();
                obj.maxVolume = source.readInt();
                obj.currentVolume = source.readInt();
                obj.audioStream = source.readInt();
                return obj;
            }
            case 8: return PlaybackStateCompat.CREATOR.createFromParcel(source);
            case 9: return new ResultReceiver2(source);
            // Any index outside 0 to 9 lands here, and four strings are read in order.
            default: {
                // The four strings are read in the order controlKey, controlLabel, typeName,
                // functionName, which the writer must keep.
                KeyedEntry obj = new KeyedEntry();
                obj.controlKey = source.readString();
                obj.controlLabel = source.readString();
                obj.typeName = source.readString();
                obj.functionName = source.readString();
                return obj;
            }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // Each branch must return an array of the same type that createFromParcel builds for that
        // index.
        switch (type) {
            // Each array holds size null slots to be filled by the caller.
            case 0: return new MediaBrowserCompat.MediaItem[size];
            case 1: return new MediaDescriptionCompat[size];
            case 2: return new MediaMetadataCompat[size];
            case 3: return new RatingCompat[size];
            case 4: return new MediaSessionCompat.QueueItem[size];
            case 5: return new MediaSessionCompat.ResultReceiverWrapper[size];
            case 6: return new MediaSessionCompat.Token[size];
            case 7: return new ParcelableVolumeInfo[size];
            case 8: return new PlaybackStateCompat[size];
            case 9: return new ResultReceiver2[size];
            default: return new KeyedEntry[size];
        }
    }

}
