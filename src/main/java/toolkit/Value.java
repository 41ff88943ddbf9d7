/*
 * Wraps one nullable value in a NullableParcelable and supplies the creator that rebuilds it from
 * a parcel; EMPTY holds null.
 */
package toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import app.cache.NullableParcelable;

/**
 * A premium property's value (initial or new): a NullableParcelable that can be set in place.
 */
public class Value extends NullableParcelable {
    public static final Value EMPTY = new Value();

    public Value() {
        super(null);
    }

    public Value(Object value) {
        super(value);
    }

    public static boolean areEqual(NullableParcelable a, NullableParcelable b) {
        // Delegates to valueEquals, so it accepts any NullableParcelable, not only Value.
        return valueEquals(a, b);
    }

    public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator<Value>() {
        @Override
        public Value createFromParcel(Parcel in) {
            // Rebuilds through the Object constructor, reading with Value's class loader.
            return new Value(in.readValue(Value.class.getClassLoader()));
        }

        @Override
        public Value[] newArray(int size) {
            return new Value[size];
        }
    };
}
