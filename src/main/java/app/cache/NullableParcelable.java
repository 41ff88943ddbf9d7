package app.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import json.JsonMapper;

/**
 * Parcelable wrapper around a value that may be null. A non-null value is written as its class
 * followed by its JSON text. A null value writes only a null class.
 */
public class NullableParcelable<T> implements Parcelable {
    /**
     * Shared empty instance. setValue on it always throws, so it stays empty.
     */
    public static final NullableParcelable EMPTY = new NullableParcelable(null) {
        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("Yu can't set any value to an already NULL instance");
        }
    };
    public static final Parcelable.Creator<NullableParcelable> CREATOR = new Parcelable.Creator<NullableParcelable>()
    {

        @Override
        public NullableParcelable createFromParcel(Parcel in) {
            return new NullableParcelable(in);
        }

        @Override
        public NullableParcelable[] newArray(int size) {
            return new NullableParcelable[size];
        }
    };

    Object value;
    public NullableParcelable(){ this(null); }
    public NullableParcelable(Object value){
        this.value = value;
    }

    /**
     * True when both references are equal, including both null, or when both wrappers hold equal
     * values.
     */
    public static boolean valueEquals(NullableParcelable nn1, NullableParcelable nn2){
        return Objects.equals(nn1, nn2) || (nn1 != null && nn2 != null && Objects.equals(nn1.value, nn2.value));
    }

    public static boolean isNullOrEmpty(NullableParcelable nullable){
        return nullable == null || nullable.isEmpty();
    }

    public T getValue(){
        return value == null ? null : (T) value;
    }

    /** The value as the type given (LocationPickerDialog's form of getValue). */
    public <V> V getValue(Class<V> type){
        return (V) getValue();
    }

    /** The value held (as getValue). */
    public Object get(){
        return value;
    }

    public <T> T getIfInstance(Class<T> clazz){
        return clazz != null && value != null && clazz.isAssignableFrom(value.getClass()) ?
                clazz.cast(getValue()) :
                null;
    }

    public <V> V getOrDefault(Class<?> clazz, V defValue){
        try{
            return value != null && clazz.isAssignableFrom(value.getClass()) ? (V) getValue() : defValue;
        }catch (Exception error){
            return  defValue;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public boolean holdsInstanceOf(Class<?> clazz){
        return value != null && clazz != null && clazz.isAssignableFrom(value.getClass());
    }

    public boolean isEmpty(){
        return value == null;
    }

    public <V extends T> V setValue(V value){
        this.value = value;
        return value;
    }

    @Override
    public String toString() {
        return value  != null ? value.toString() : null;
    }

    /**
     * A null or empty parcel, or a null class, leaves the value null, which matches writeToParcel
     * writing only a null class for null. The class must be read before the JSON string because
     * that is the order they were written.
     */
    protected NullableParcelable(Parcel in) {
        if (in == null|| in.dataSize() <= 0)
            return;

        JsonMapper adapter = new JsonMapper();
        Class<?> vClass = (Class<?>) in.readSerializable();
        if (vClass == null)
            return;
        value = adapter.fromJson(in.readString(), vClass);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (value == null) {
            dest.writeSerializable(null);
            return;
        }
        JsonMapper adapter = new JsonMapper();
        Class<?> vClass = value.getClass();
        dest.writeSerializable(vClass);
        dest.writeString(adapter.toJson(value));
    }

    public boolean isNull() {
        return isEmpty();
    }

    public Object getAs(Class<?> clazz) {
        return getIfInstance(clazz);
    }

    public Object set(Object value) {
        return setValue((T) value);
    }
}
