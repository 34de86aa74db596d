/*
 * Holds a user record from the server. Gson fills the private fields by matching JSON keys to
 * field names, and the record is passed between Android components as a Parcelable. Helper methods
 * turn the ISO-8601 strings createdAt and withdrawnAt into epoch-millisecond strings, and the
 * operationMode letter into the integer code that ParseDotComApi accepts.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class User implements Parcelable {

	private String TAG = getClass().getSimpleName();

	private String objectId;
	private String sessionToken;
    private String username;
	private String email;
    private String phone;
    private String operationMode;
	private String timeZone;
    private String dnaStyle;
	private String withdrawnAt;
    private String createdAt;
	private String updatedAt;
	private String iccid;

    public User() {
    	
    }

    /**
     * Reverses the mapping in ParseDotComApi: "C" gives 1, "T" gives 2, and any other string gives
     * 0. A null operationMode, for example from a response without that key, throws
     * NullPointerException.
     */
    public int getOperationModeInt() {
    	
    	if (operationMode.equals("C")) return 1;
    	else if (operationMode.equals("T")) return 2;
    	return 0;
    }

	/**
	 * Picks a pattern by the last character. A trailing "Z" is matched as a literal letter, and
	 * anything else must end in a numeric offset such as "+0100", which the unquoted Z pattern
	 * letter parses. The formatter runs in GMT, so a literal-Z string is read as UTC. Exactly
	 * three fraction digits are expected, and a null createdAt throws NullPointerException.
	 */
	public String getTimeStampStringFromIso8601CreateAt() throws ParseException {
		
		String format;
		if (!createdAt.endsWith("Z")) {
			format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		} else {
			format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.UK);
		
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date parsedDate = formatter.parse(createdAt);
		return String.valueOf(parsedDate.getTime());
	}

	/**
	 * Does the same conversion as for createdAt, but a first parse failure is printed and retried
	 * with the device's default locale instead of Locale.UK. If the second attempt also fails, its
	 * ParseException is passed to the caller.
	 */
	public String getTimeStampStringFromIso8601WithdrawnAt() throws ParseException {
		
		String format;
		if (!withdrawnAt.endsWith("Z")) {
			format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		} else {
			format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.UK);
		
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date parsedDate = null;
		
		try {
			
			parsedDate = formatter.parse(withdrawnAt);
			
		} catch (ParseException e) {
			
			e.printStackTrace();
			
				// parse the string with the local date format 

				formatter = new SimpleDateFormat(format, Locale.getDefault());
					
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				parsedDate = formatter.parse(withdrawnAt);
			
		}
		
		return String.valueOf(parsedDate.getTime());
	}
    
    @Override
	 public int describeContents() {
	     return 0;
	 }

	 /**
	  * The write order here, starting with username and then email and objectId, must match
	  * exactly the read order in User(Parcel). Reordering or adding a field on one side only
	  * shifts every following value.
	  */
	 @Override
	 public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(this.username);
	        dest.writeString(this.email);
	        dest.writeString(this.objectId);
	        dest.writeString(this.sessionToken);
	        dest.writeString(this.phone);
	        dest.writeString(this.operationMode);
	        dest.writeString(this.timeZone);
	        dest.writeString(this.createdAt);
	        dest.writeString(this.dnaStyle);
	        dest.writeString(this.withdrawnAt);
	        dest.writeString(this.updatedAt);
	        dest.writeString(this.iccid);
	    }

	    public static final Creator<User> CREATOR = new Creator<User>() {
	        public User createFromParcel(Parcel source) {
	            return new User(source);
	        }

	        public User[] newArray(int size) {
	            return new User[size];
	        }
	    };

	    /**
	     * Reads the fields in the same sequence writeToParcel wrote them. Parcel strings carry no
	     * names, so only their position identifies each field.
	     */
	    protected User(Parcel in) {
            this.username = in.readString();
	        this.email = in.readString();
	        this.objectId = in.readString();
	        this.sessionToken = in.readString();
	        this.phone = in.readString();
	        this.operationMode = in.readString();
	        this.timeZone = in.readString();
	        this.createdAt = in.readString();
	        this.dnaStyle = in.readString();
	        this.withdrawnAt = in.readString();
	        this.updatedAt = in.readString();
	        this.iccid = in.readString();
	    }
	    
	public String getCreatedAt() {
		return createdAt;
	}

	public String getDnaStyle() {
		return dnaStyle;
	}

	public String getEmail() {
		return email;
	}

	public String getIccid() {
		return iccid;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getPhone() {
		return phone;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getUsername() {
		return username;
	}

	public void setDnaStyle(String dnaStyle) {
		this.dnaStyle = dnaStyle;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
