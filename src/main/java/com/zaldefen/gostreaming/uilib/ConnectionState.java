/*
 * get(i) maps an ordinal to its constant, e.g. 1 gives Connected. Indexes below 0 or above 2 give
 * Error.
 */
package com.zaldefen.gostreaming.uilib;

public enum ConnectionState {
	Error,
	Connected,
	Disconnected;
	
	private static final ConnectionState[] values = values();
    
    public static ConnectionState get(int i){
    	ConnectionState state = Error;
    	try{
    		state = values[i];
    	}catch(ArrayIndexOutOfBoundsException e){
    		state = Error;
    	}
    	return state;
    }
	
}
