/*
 * Builds a tree from JDOM elements: each "field" element becomes a leaf, each "folder" element
 * with element children becomes a node one level deeper, and any other element is dropped. A
 * node's colCount is the number of field elements anywhere below it, or 1 when there are none.
 */
package com.ixrotor.show.domain;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class Node {
	private String value = null;
	private int level = 0;
	private int colCount = 1;
	private List<Node> children = new ArrayList<Node>();

	@SuppressWarnings("unchecked")
	public void addChildren(List<Element> children, int level) {
		for (Element child : children) {
			Node n = new Node();
			n.setLevel(level);
			String name = child.getAttributeValue("name");
			if ("folder".equalsIgnoreCase(child.getName())) {
				name += " ";
			}
			n.setValue(name);
			n.setColCount(countFields(child));
			if ("folder".equalsIgnoreCase(child.getName())) {
				n.addChildren(child.getChildren(), level + 1);
			}
			if ("field".equalsIgnoreCase(child.getName())
					|| ("folder".equalsIgnoreCase(child.getName()) && child
							.getChildren().size() > 0)) {
				this.children.add(n);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private int countFields(Element child) {
		List<Element> selectFields = new ArrayList<Element>();
		collectFields(child.getChildren(), selectFields);
		// A folder holding two fields and a subfolder with three fields gives 5; a field element
		// with no fields below it gives 1.
		return selectFields.size() > 0 ? selectFields.size() : 1;
	}

	@SuppressWarnings("unchecked")
	private void collectFields(List<Element> children, List<Element> list) {
		for (Element child : children) {
			if ("field".equalsIgnoreCase(child.getName())) {
				list.add(child);
			} else if ("folder".equalsIgnoreCase(child.getName())) {
				collectFields(child.getChildren(), list);
			}
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<Node> getChildren() {
		return children;
	}

	public void setChildren(List<Node> children) {
		this.children = children;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	@Override
	public String toString() {
		return this.value;
	}

}
