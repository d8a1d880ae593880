/*
 * Maps row numbers of a grouped, foldable report onto (level, index) positions. Runs of rows sit
 * in recodes in display order. addRecode splits the parent's run so each child run sits under its
 * parent row, and groupStyle decides whether the parent row stays above the children, follows
 * them, or is hidden. fold and unfold flip display flags, which changes what getPosition returns.
 * A child run can only be placed after the run holding its parent row.
 */
package com.ixrotor.show.domain;

import java.util.ArrayList;
import java.util.List;

public class IndexRecodeManager {

	/**
	 * start and size are indexes within each run's own level, not row numbers.
	 */
	private List<IndexRecode> recodes = null;
	// 记录每一层的最大索引
	private int[] levelSizes = null;

	public IndexRecodeManager(int levelCount) {
		recodes = new ArrayList<IndexRecode>();
		levelSizes = new int[levelCount];
		for (int i = 0; i < levelSizes.length; i++) {
			this.levelSizes[i] = -1;
		}
	}

	public void addRecode(IndexRecode recode, int groupStyle, int statsSize) {
		int level = recode.getLevel();
		int parentIndex = recode.getParentIndex();
		// Updated before any split, so it grows by the child's size in every branch.
		levelSizes[level] += recode.getSize();
		// Other styles cut the parent row out as a hidden run: a parent run at start 0, size 10,
		// with parentIndex 4 and statsSize 1, becomes 0 to 3, the child, a hidden run at 4 of size
		// 1, then a run at 5 of size 5.
		if (groupStyle != 2 && groupStyle != 5 && groupStyle != 6
				&& groupStyle != 1 && groupStyle != 4) {
			for (int i = 0; i < recodes.size(); i++) {
				IndexRecode ir = recodes.get(i);
				if (ir.getLevel() == level - 1 && ir.getStart() <= parentIndex
						&& parentIndex < ir.getStart() + ir.getSize()) {
					int size = ir.getSize();
					ir.setSize(parentIndex - ir.getStart());
					recodes.add(i + 1, recode);
					if (parentIndex < ir.getStart() + size) {
						IndexRecode ir1 = new IndexRecode(ir.getLevel(),
								parentIndex, statsSize, ir.getParentIndex());
						ir1.setDisplay(0);
						recodes.add(i + 2, ir1);
						IndexRecode ir2 = new IndexRecode(ir.getLevel(),
								parentIndex + statsSize, size - ir.getSize()
										- statsSize, ir.getParentIndex());
						recodes.add(i + 3, ir2);
					}
					return;
				}
			}
		} else if (groupStyle == 1 || groupStyle == 4) {
			for (int i = 0; i < recodes.size(); i++) {
				IndexRecode ir = recodes.get(i);
				if (ir.getLevel() == level - 1 && ir.getStart() <= parentIndex
						&& parentIndex < ir.getStart() + ir.getSize()) {
					int size = ir.getSize();
					ir.setSize(parentIndex - ir.getStart() + statsSize);
					recodes.add(i + 1, recode);
					if (parentIndex < ir.getStart() + size - statsSize) {
						IndexRecode ir2 = new IndexRecode(ir.getLevel(),
								parentIndex + statsSize, size - ir.getSize(),
								ir.getParentIndex());
						recodes.add(i + 2, ir2);
					}
					return;
				}
			}
		} else {
			for (int i = 0; i < recodes.size(); i++) {
				IndexRecode ir = recodes.get(i);
				if (ir.getLevel() == level - 1 && ir.getStart() <= parentIndex
						&& parentIndex < ir.getStart() + ir.getSize()) {
					int size = ir.getSize();
					ir.setSize(parentIndex - ir.getStart());
					recodes.add(i + 1, recode);
					if (parentIndex < ir.getStart() + size) {
						IndexRecode ir2 = new IndexRecode(ir.getLevel(),
								parentIndex, size - ir.getSize(),
								ir.getParentIndex());
						recodes.add(i + 2, ir2);
					}
					return;
				}
			}
		}
		// Reached when no run one level up holds parentIndex, as for every level 0 run.
		this.recodes.add(recode);
	}

	public IndexRecode getIndexRecode(int index) {
		return this.recodes.get(index);
	}

	/**
	 * Adds up the sizes of shown runs until rowNo falls inside one. With shown runs of size 4
	 * (level 0) and 3 (level 1, start 0), row 5 gives Position(1, 1). Returns null when rowNo is
	 * not below the shown total.
	 */
	public Position getPosition(int rowNo) {
		Position pos = null;
		int count = 0;
		int k = -1;
		for (int i = 0; i < recodes.size(); i++) {
			if (recodes.get(i).getDisplay() == 1) {
				count += recodes.get(i).getSize();
				if (rowNo < count) {
					k = i;
					break;
				}
			}
		}
		if (k >= 0) {
			IndexRecode ir = recodes.get(k);
			int index = ir.getStart() + (rowNo - (count - ir.getSize()));
			pos = new Position(ir.getLevel(), index);
		}
		return pos;
	}
	
	/**
	 * Same lookup, but hidden runs count too.
	 */
	public Position getRealPosition(int rowNo){
		Position pos = null;
		int count = 0;
		int k = -1;
		for (int i = 0; i < recodes.size(); i++) {
				count += recodes.get(i).getSize();
				if (rowNo < count) {
					k = i;
					break;
				}
		}
		if (k >= 0) {
			IndexRecode ir = recodes.get(k);
			int index = ir.getStart() + (rowNo - (count - ir.getSize()));
			pos = new Position(ir.getLevel(), index);
		}
		return pos;
	}

	/**
	 * Rows past the last shown row are skipped, so the list can be shorter than length.
	 */
	public List<Position> getPositionList(int begin, int length) {
		List<Position> result = new ArrayList<Position>();
		for (int i = begin; i < begin + length; i++) {
			Position pos = this.getPosition(i);
			if (pos != null) {
				result.add(pos);
			}
		}
		return result;
	}

	/**
	 * Number of runs, not rows.
	 */
	public int length() {
		return this.recodes.size();
	}

	public static void main(String[] args) {
		IndexRecodeManager manager = new IndexRecodeManager(3);
		List<Position> poss = manager.getPositionList(0, 20);
		for (Position position : poss) {
			System.out.println(position);
		}
	}

	/**
	 * -1 for a level with no runs.
	 */
	public int getMaxIndex(int level) {
		return levelSizes[level];
	}

	/**
	 * Sums every run, shown or hidden.
	 */
	public int getRowCount() {
		int count = 0;
		for (int i = 0; i < this.recodes.size(); i++) {
			IndexRecode ir = recodes.get(i);
			count += ir.getSize();
		}
		return count;
	}

	/**
	 * Matches the child level and the parent's index, giving the first run under that parent row,
	 * or null.
	 */
	public IndexRecode getIndexRecode(Position pos) {
		for (IndexRecode ir : this.recodes) {
			if (ir.getLevel() == pos.getLevel()
					&& ir.getParentIndex() == pos.getIndex()) {
				return ir;
			}
		}
		return null;
	}

	/**
	 * result[0] is the shown row where the run holding rowNo begins, result[1] the rows this call
	 * hides; both stay 0 past the shown rows. That run and its neighbours deeper than level are
	 * hidden, stopping at a run at level or above; hiding runs of sizes 3 and 2 gives 5.
	 */
	public int[] fold(int rowNo, int level, int groupStyle) {
		int[] result = new int[2];
		int count = 0;
		int k = -1;
		for (int i = 0; i < recodes.size(); i++) {
			if (recodes.get(i).getDisplay() == 1) {
				count += recodes.get(i).getSize();
				if (rowNo < count) {
					k = i;
					result[0] = count - recodes.get(i).getSize();
					break;
				}
			}
		}
		if (k >= 0) {
			if (groupStyle == 2 || groupStyle == 5 || groupStyle == 6) {
				// 先折叠前面的
				for (int i = k; i >= 0 && recodes.get(i).getLevel() > level; i--) {
					if (recodes.get(i).getDisplay() == 1) {
						recodes.get(i).setDisplay(0);
						result[1] = result[1] + recodes.get(i).getSize();
					}
				}
				for (int i = k + 1; i < recodes.size()
						&& recodes.get(i).getLevel() > level; i++) {
					if (recodes.get(i).getDisplay() == 1) {
						recodes.get(i).setDisplay(0);
						result[1] = result[1] + recodes.get(i).getSize();
					}
				}
			} else if (groupStyle != 1 && groupStyle != 4) {
				// 先折叠前面的
				for (int i = k; i >= 0 && recodes.get(i).getLevel() > level; i--) {
					if (recodes.get(i).getDisplay() == 1) {
						recodes.get(i).setDisplay(0);
						result[1] = result[1] + recodes.get(i).getSize();
					}
				}
				for (int i = k + 1; i < recodes.size(); i++) {
					if (recodes.get(i).getLevel() <= level) {
						recodes.get(i).setDisplay(1);
						break;
					} else if (recodes.get(i).getDisplay() == 1) {
						recodes.get(i).setDisplay(0);
						result[1] = result[1] + recodes.get(i).getSize();
					}
				}
			} else {
				// 先折叠前面的
				for (int i = k; i >= 0 && recodes.get(i).getLevel() > level; i--) {
					if (recodes.get(i).getDisplay() == 1) {
						recodes.get(i).setDisplay(0);
						result[1] = result[1] + recodes.get(i).getSize();
					}
				}
				for (int i = k + 1; i < recodes.size()
						&& recodes.get(i).getLevel() > level; i++) {
					if (recodes.get(i).getDisplay() == 1) {
						recodes.get(i).setDisplay(0);
						result[1] = result[1] + recodes.get(i).getSize();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Shows every run at level under parentIndex and returns their total size, counting runs
	 * already shown; for styles 0 and 3 it also hides the run one level up starting at
	 * parentIndex.
	 */
	public int unfold(int level, int parentIndex, int groupStyle) {
		int count = 0;
		for (int i = 0; i < this.recodes.size(); i++) {
			IndexRecode ir = recodes.get(i);
			if (ir.getLevel() == level && ir.getParentIndex() == parentIndex) {
				ir.setDisplay(1);
				count += ir.getSize();
			}
			if ((groupStyle == 0 || groupStyle == 3)
					&& ir.getLevel() == level - 1
					&& ir.getStart() == parentIndex) {
				ir.setDisplay(0);
			}
		}
		return count;
	}

	public List<IndexRecode> getIndexRecodeList(int level) {
		List<IndexRecode> rlt = new ArrayList<IndexRecode>();
		for (IndexRecode ir : this.recodes) {
			if (ir.getLevel() == level) {
				rlt.add(ir);
			}
		}
		return rlt;
	}

}
