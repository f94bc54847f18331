/*
 * Lets a Bundle carry a reference to a live ApolloWSCursor without copying it. writeToParcel
 * stores the WeakReference in a static map under its identity hash and writes only that key.
 * Reading the parcel looks the key up and removes the entry, so each written key yields the
 * reference once. Both ends use the same static map, so they must run in one process. The cursor
 * can still be collected, and then get() returns null.
 */
package info.dataset.apolloapi.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ApolloWSCursorRef implements Parcelable{

  /**
   * Identity key to weak reference, filled by writeToParcel and emptied by the parcel constructor.
   */
  private static HashMap<Integer, WeakReference<ApolloWSCursor>> mMap = new HashMap<>();
  private WeakReference<ApolloWSCursor> mRef = null;

  protected ApolloWSCursorRef(Parcel in) {
    int identity = in.readInt();

    // An unknown key leaves mRef null, so get() returns null.
    mRef = mMap.get(identity);

    if (mMap.containsKey(identity))
      mMap.remove(identity);
  }

  public ApolloWSCursorRef(ApolloWSCursor cursor) {
    mRef = new WeakReference<>(cursor);
  }

  public ApolloWSCursor get() {
    ApolloWSCursor Result = null;
    if (mRef != null)
      Result = mRef.get();
    return Result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  // Only an identity key goes into the parcel; the reference itself is kept in the static map
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int identity = System.identityHashCode(mRef);
    // Rewriting the same reference replaces its entry under the same key.
    if (mMap.containsKey(identity))
      mMap.remove(identity);
    mMap.put(identity, mRef);
    parcel.writeInt(identity);
  }

  public static final Parcelable.Creator<ApolloWSCursorRef> CREATOR = new Parcelable.Creator<ApolloWSCursorRef>() {
    @Override
    public ApolloWSCursorRef createFromParcel(Parcel in) {
      return new ApolloWSCursorRef(in);
    }

    @Override
    public ApolloWSCursorRef[] newArray(int size) {
      return new ApolloWSCursorRef[size];
    }
  };
}
