package com.android.qmaker.core.app.editor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A test runner offered by the editor (intent extra "test_runner_list"): the label shown in the
 * editor's menu and the intent action that runs the quiz being edited.
 */
public class TestRunner implements Parcelable {
    public String action;
    public String label;

    public TestRunner(String action, String label) {
        this.action = action;
        this.label = label;
    }

    protected TestRunner(Parcel in) {
        action = in.readString();
        label = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(label);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TestRunner> CREATOR = new Creator<TestRunner>() {
        @Override
        public TestRunner createFromParcel(Parcel in) {
            return new TestRunner(in);
        }

        @Override
        public TestRunner[] newArray(int size) {
            return new TestRunner[size];
        }
    };
}
