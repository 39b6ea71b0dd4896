/*
 * get(i) maps an ordinal to its constant, e.g. 2 gives TCP. Any out-of-range index, negative
 * included, gives Error.
 */
package com.zaldefen.gostreaming.uilib;

public enum ConnectionMode {
	Error,
	None,
	TCP,
	UDP,
	Server,
	Relay;
	
    private static final ConnectionMode[] values = values();
    
    public static ConnectionMode get(int i){
    	ConnectionMode mode = Error;
    	try{
    		mode = values[i];
    	}catch(ArrayIndexOutOfBoundsException e){
    		mode = Error;
    	}
    	return mode;
    }
	
}
