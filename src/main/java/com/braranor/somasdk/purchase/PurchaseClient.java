/*
 * Defines the purchase request code and the two parcelable values passed between the game and the
 * pay screen. A Request names the product, and a Result wraps that request with a success or error
 * code and a message. Both are rebuilt from a Parcel through their CREATOR, whose private
 * constructors must read fields in the same order that writeToParcel wrote them.
 */
package com.braranor.somasdk.purchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.braranor.somasdk.internal.CallbackManagerImpl;

public final class PurchaseClient {
    /**
     * Uses the code CallbackManagerImpl assigns to InAppPurchase, so launching a purchase and
     * receiving its result agree on the number.
     */
    public static int getPurchaseRequestCode() {
        return CallbackManagerImpl.RequestCodeOffset.InAppPurchase.toRequestCode();
    }

    public static class Request implements Parcelable {
        private final String productId;

        public Request(String productId) {
            this.productId = productId;
        }

        /**
         * Reads the single string that writeToParcel wrote, so a null product id round-trips as
         * null.
         */
        private Request(Parcel in) {
            productId = in.readString();
        }

        public String getProductId() {
            return productId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(productId);
        }

        public static final Creator<Request> CREATOR = new Creator<Request>() {
            @Override
            public Request createFromParcel(Parcel source) {
                return new Request(source);
            }

            @Override
            public Request[] newArray(int size) {
                return new Request[size];
            }
        };
    }

    public static class Result implements Parcelable {
        enum Code {
            SUCCESS,
            ERROR
        }

        /**
         * These fields are package-private, so code in this package, including the tests, reads
         * them directly.
         */
        final Request request;
        final Code code;
        final String errorMessage;

        private Result(Request request, Code code, String errorMessage) {
            this.request = request;
            this.code = code;
            this.errorMessage = errorMessage;
        }

        /**
         * Reads the request, the code name and then the message, in writeToParcel's order;
         * Code.valueOf throws if the stored name matches no constant.
         */
        private Result(Parcel in) {
            request = in.readParcelable(Request.class.getClassLoader());
            code = Code.valueOf(in.readString());
            errorMessage = in.readString();
        }

        static Result createPurchaseResult(Request request) {
            return new Result(request, Code.SUCCESS, null);
        }

        /**
         * Joins the two strings with a colon, so pay and declined give pay: declined, and a null
         * message becomes pay: null.
         */
        static Result createErrorResult(Request request, String purchaseError, String errorMessage) {
            return new Result(request, Code.ERROR, purchaseError + ": " + errorMessage);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeParcelable stores the request's class name with it, so readParcelable can find
            // Request's CREATOR when reading it back.
            dest.writeParcelable(request, flags);
            dest.writeString(code.name());
            dest.writeString(errorMessage);
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel source) {
                return new Result(source);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }
}
