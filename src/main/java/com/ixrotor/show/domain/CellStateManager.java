/*
 * Keeps an ordered list of Byte arrays addressed by position; inserting shifts every later entry
 * up.
 */
package com.ixrotor.show.domain;

import java.util.LinkedList;
import java.util.List;

public class CellStateManager {
	List<Byte[]> state = new LinkedList<Byte[]>();

	public void addState(int index, Byte[] state) {
		this.state.add(index, state);
	}

	public void addState(int index, List<Byte[]> state) {
		this.state.addAll(index, state);
	}

	public Byte[] getState(int index) {
		return state.get(index);
	}
	
	public List<Byte[]> getState(int level, int index){
		// Returns a view of index entries starting at position level, backed by this list.
		return state.subList(level, level+index);
	}
	
	public void setState(int index, Byte[] state){
		this.state.set(index, state);
	}
	
	/**
	 * level is not used; positions index through index + colCount - 1 all get the same array
	 * reference.
	 */
	public void setState(int level, int index, int colCount, Byte[] state){
		for(int i=index;i<index+colCount;i++){
			this.state.set(i, state);
		}
	}
}
