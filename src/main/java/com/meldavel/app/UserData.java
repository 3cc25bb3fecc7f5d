package com.meldavel.app;

import android.app.Application;

public class UserData extends Application {    
    // Keep some general easy-to-get-at info such as
	// the username and current password for making hits
	// to the server, the users's unique identifer
	// within the databse, the user's goal number
	// and the users weight
	private static String userName = "";
	private static String password = "";
	private long userNumber = -1;
	private Boolean isLoggedIn = false;
	private static Float userWeight;
	private static Boolean isMetric; 
	private static long MTGoalNum = -1;
	private static long fitnessGoalNum = -1;
	private String sidn = "";
	// Store the last meal number if added a meal to make
	// delete and edit easier
	private long lastMealNum = 0;
	private boolean shouldUpdateTodayScreen = false;

	
	// Simple algorithm for obfuscating the username and
	// password on the client before sending them to the server
	private String encryptor(String str ){
		// highest character that gets shifted
    	int asciiMax = Integer.valueOf('z');
		// lowest character that gets shifted
		int asciiMin = Integer.valueOf('0');
		int asciiNum = asciiMax - asciiMin + 1;
		// Straight convert
		char[] cStr = str.toCharArray();
		int s;
		int i;
		int c;
		 // hardcode pwd - the whole point here
		String key = "KEY_PLACEHOLDER";
        long numLng = numericPassword(key); 
        float encryptor = betweenZeroAndOne(numLng);
        
        // Build new output string
		s = cStr.length;
		char[] ostr = new char[s];
		for(i=0; i<s; i++){
			c = cStr[i];
			if( ((c >= asciiMin)&&(c <= asciiMax)) ){
			    // Shift the character by a fixed amount derived from the key
			    c = c + (int)(asciiNum * encryptor);
			    // Wrap around so the result stays within range
			    if( c > asciiMax ){
			    	c = c - asciiNum;
			    }
				ostr[i] = (char) c;
			} else
			    // Whatever is out of range gets written
			    // out as is
			    ostr[i] = (char) c;
		};
		return new String(ostr);
    };
    int calcExp(int base, int exponent){
    	int i = 0;
    	int theVal = base;
    	int exp = exponent;
    	if( exp == 0 ){
    		theVal = 1;
    	} else {    	
        	for (i = exp ; i > 1 ; i--) {
	    		theVal = theVal * base;
	    	}
    	}
    	return theVal;
    }
    private long numericPassword(String str){
        int multiOne = 3;
        int multiTwo = 17;
        long numLng = 0;
        int i;
        int s;
        int c;  // char code
        char[] cStr = str.toCharArray();

        s = cStr.length;
        for (i=0;i<s;i++){
        	c = cStr[i];
        	// Determine which bit to turn on and xor it into the final number
             numLng ^= (long) (calcExp(2, multiOne) * c);
             // Do the same, but now with the other parameter
             numLng ^= (long) (calcExp(2, multiTwo) * c);
             // Step both shifts, keeping them within their range
             multiOne = (multiOne + 7) % 19;
             multiTwo = (multiTwo + 13) % 23;
        };
        return numLng;
    };
    private float betweenZeroAndOne(long num){
        long newNum;
        long interNum1;
        float randNum;
        newNum = num%53 + 1024;
        interNum1 = newNum*(59+newNum);
        // Divide the smaller number by the larger one
        // to get some value between 0 and 1, then scale
        // it up until it is at least 0.1
        if( num > interNum1 ){
            randNum = (float) interNum1 / (float)num;
        } else if ( num < interNum1 ){
        	randNum = (float) num / (float) interNum1;
        } else {
        	// Equal
        	randNum = (float) 0.5;
        }
        while( randNum < 0.1 ){
        	randNum = 10*randNum;
        }
        return randNum;
    };
    
    @Override
    public Object clone()  
    throws CloneNotSupportedException  
    {  
       throw new CloneNotSupportedException();   
    }

	
	
	public void setUserName(String unumber) {
		userName = unumber;
	}
	public String getUserName() {
		return userName;
	}
	public void setPassword(String p) {
		password = p;
	}
	public String getPassword() {
		return password;
	}
	// Returns the encrypted username and password
	public String getEncryptedUserName() {
		return encryptor(getUserName());
	}
	public String getEncryptedPassword() {
		return encryptor(getPassword());
	}	
	public void setUserNumber(long unumber) {
		userNumber = unumber;
	}
	public long getUserNumber() {
		return userNumber;
	}
	public void setMTGoalNum(long goalNum) {
		MTGoalNum = goalNum;
	}
	public long getMTGoalNum() {
		return MTGoalNum;
	}
	public void setFitnessGoalNum(long goalNum) {
		fitnessGoalNum = goalNum;
	}
	public long getFitnessGoalNum() {
		return fitnessGoalNum;
	}
	public void setUserWeight(float weight) {
		userWeight = weight;
	}	
	public Float getUserWeight() {
		return userWeight;
	}	
	
	public void setIsMetric(boolean boolIsMetric) {
		isMetric = boolIsMetric;
	}	
	public Boolean getIsMetric() {
		return isMetric;
	}
	
	public void setSIDN(String str) {
		sidn = str;
	}	
	public String getSIDN() {
		return sidn;
	}
	
	public void setLastMealNum(long mealNum) {
		lastMealNum = mealNum;
	}	
	public long getLastMealNum() {
		return lastMealNum;
	}
	
	
	// Some handy utility methods
	// Should the other screens reload once they kick back
	// to the Today home base
	public void setShouldUpdateTodayScreen(boolean b) {
		shouldUpdateTodayScreen = b;
	}	
	public boolean getShouldUpdateTodayScreen() {
		return shouldUpdateTodayScreen;
	}	
	
	// Quick check to see whether the use is logged in
	public boolean isLoggedIn(){
		if( userNumber > 0 ){
			isLoggedIn = true;
		} else {
			isLoggedIn = false;
		}
		return isLoggedIn;
	}
	// Method logs us out
	public void doLogout(){
		userNumber = 0;
		userName = "";
		password = "";
		isLoggedIn = false;
	}
	
	
} // end application
