/*
 * Carries an integer code and a message string between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, code and then
 * message, or the values will come back swapped or corrupted.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

import android.os.Parcel;
import android.os.Parcelable;

public class ParseDotComRspPush implements Parcelable{

	public ParseDotComRspPush() {
		
	}

	public int code;
	public String message;
	
	 @Override
	 public int describeContents() {
	     return 0;
	 }

	 @Override
	 public void writeToParcel(Parcel dest, int flags) {
		    dest.writeInt(this.code);
	        dest.writeString(this.message);
	    }

	    public static final Creator<ParseDotComRspPush> CREATOR = new Creator<ParseDotComRspPush>() {
	        public ParseDotComRspPush createFromParcel(Parcel source) {
	            return new ParseDotComRspPush(source);
	        }

	        public ParseDotComRspPush[] newArray(int size) {
	            return new ParseDotComRspPush[size];
	        }
	    };

	    protected ParseDotComRspPush(Parcel in) {
	    	
	    	this.code = in.readInt();
	    	this.message = in.readString();
	    }

}
