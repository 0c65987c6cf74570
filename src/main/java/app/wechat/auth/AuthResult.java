/*
 * Models the outcome of an authorization as one of three Parcelable subtypes: Cancel and Success
 * carry no data and are shared singletons, while Failed carries an int code and a message. Each
 * subtype writes itself to a Parcel and has a CREATOR that reads the same layout back. Cancel and
 * Success parcel to a single marker int and come back as their INSTANCE. Equality for these two is
 * by type alone.
 */
package app.wechat.auth;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @描述: 表示授权的结果：取消、成功或失败
 */
@kotlinx.parcelize.Parcelize
public abstract class AuthResult implements Parcelable {

    @kotlinx.parcelize.Parcelize
    public static final class Cancel extends AuthResult {

        /**
         * The shared instance that unparceling returns; a separately created Cancel still equals
         * it, because equals checks only the type.
         */
        @NotNull
        public static final Cancel INSTANCE = new Cancel();
        @NotNull
        public static final Parcelable.Creator<Cancel> CREATOR = new CancelCreator();

        public Cancel() {
        }

        public int hashCode() {
            // A fixed value, since every Cancel equals every other.
            return 1092901019;
        }

        @NotNull
        public String toString() {
            return "Cancel";
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) return true;
            if (!(other instanceof Cancel)) return false;
            return true;
        }

        public final int describeContents() {
            return 0;
        }

        public final void writeToParcel(@NotNull Parcel dest, int flags) {
            Intrinsics.checkNotNullParameter(dest, "dest");
            // The 1 is only a placeholder that CancelCreator reads and discards, so the writer and
            // the reader must change together.
            dest.writeInt(1);
        }

        public static final class CancelCreator implements Parcelable.Creator<Cancel> {
            public final Cancel createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // Consumes the placeholder int so that the parcel position ends after this entry.
                parcel.readInt();
                return Cancel.INSTANCE;
            }

            public final Cancel[] newArray(int size) {
                return new Cancel[size];
            }
        }
    }

    @kotlinx.parcelize.Parcelize
    public static final class Success extends AuthResult {

        @NotNull
        public static final Success INSTANCE = new Success();
        @NotNull
        public static final Parcelable.Creator<Success> CREATOR = new SuccessCreator();

        public Success() {
        }

        public int hashCode() {
            return 1397774850;
        }

        @NotNull
        public String toString() {
            return "Success";
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) return true;
            if (!(other instanceof Success)) return false;
            return true;
        }

        public final int describeContents() {
            return 0;
        }

        public final void writeToParcel(@NotNull Parcel dest, int flags) {
            Intrinsics.checkNotNullParameter(dest, "dest");
            // Same single-int layout as Cancel; SuccessCreator discards it and returns INSTANCE.
            dest.writeInt(1);
        }

        public static final class SuccessCreator implements Parcelable.Creator<Success> {
            public final Success createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                parcel.readInt();
                return Success.INSTANCE;
            }

            public final Success[] newArray(int size) {
                return new Success[size];
            }
        }
    }

    @kotlinx.parcelize.Parcelize
    public static final class Failed extends AuthResult {

        @NotNull
        public final String msg;
        public final int code;
        @NotNull
        public static final Parcelable.Creator<Failed> CREATOR = new FailedCreator();

        /**
         * msg must be non-null, while code has no range check and any int is kept.
         */
        public Failed(int code, @NotNull String msg) {
            Intrinsics.checkNotNullParameter(msg, "msg");
            this.code = code;
            this.msg = msg;
        }

        /**
         * Returns the same code as getCode, just as getMessage matches getMsg.
         */
        public final int getCodeValue() {
            return this.code;
        }

        public final int getCode() {
            return this.code;
        }

        @NotNull
        public final String getMsg() {
            return this.msg;
        }

        @NotNull
        public final Failed copy(int code, @NotNull String msg) {
            Intrinsics.checkNotNullParameter(msg, "msg");
            return new Failed(code, msg);
        }

        public int hashCode() {
            // Example: code 1 and msg "a" give 1 * 31 + 97 = 128.
            int res = this.code;
            res = res * 31 + this.msg.hashCode();
            return res;
        }

        @Override
        public boolean equals(@Nullable Object x) {
            if (this == x) return true;
            if (!(x instanceof Failed)) return false;
            Failed that = (Failed)x;
            if (this.code != that.code) {
                return false;
            } else {
                return Intrinsics.areEqual(this.msg, that.msg);
            }
        }

        @NotNull
        public String toString() {
            return "Failed(code=" + this.code + ", msg=" + this.msg + ")";
        }

        @NotNull
        public final String getMessage() {
            return this.msg;
        }

        public final int describeContents() {
            return 0;
        }

        public final void writeToParcel(@NotNull Parcel dest, int flags) {
            Intrinsics.checkNotNullParameter(dest, "dest");
            // The order is code, then msg, and FailedCreator reads them back in that order.
            dest.writeInt(this.code);
            dest.writeString(this.msg);
        }

        public static final class FailedCreator implements Parcelable.Creator<Failed> {
            public final Failed createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // If the string read back is null, the constructor's null check throws, so a
                // Failed never holds a null msg.
                return new Failed(parcel.readInt(), parcel.readString());
            }

            public final Failed[] newArray(int size) {
                return new Failed[size];
            }
        }
    }
}
