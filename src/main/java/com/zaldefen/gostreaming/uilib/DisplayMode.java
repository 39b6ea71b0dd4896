/*
 * get(i) maps an ordinal to its constant, e.g. 3 gives Playback. Indexes outside 0 to 3 give
 * Error.
 */
package com.zaldefen.gostreaming.uilib;

public enum DisplayMode {
	Error,
	None,
	Live,
	Playback;

	private static final DisplayMode[] values = values();
    
    public static DisplayMode get(int i){
    	DisplayMode mode = Error;
    	try{
    		mode = values[i];
    	}catch(ArrayIndexOutOfBoundsException e){
    		mode = Error;
    	}
    	return mode;
    }
	
}
