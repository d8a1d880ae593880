package com.ixrotor.javadbf;

public abstract class DBFBase {
    
    /** Character set name */
    protected String characterSetName="GB2312";
    
    public DBFBase() {
    	
    }
    
    public String getCharactersetName() {
		return characterSetName;
	}

	public void setCharactersetName(String characterSetName) {
		this.characterSetName = characterSetName;
	}


    /** Marker for the end of data. */
    protected final int END_OF_DATA = 0x1A;
    
}
