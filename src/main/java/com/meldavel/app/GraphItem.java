/*
 * Holds one graph legend entry's description, color string and percent text; toString returns the
 * description shown as its label.
 */
package com.meldavel.app;

public class GraphItem {
	
	String description ;
	String color;
	String percent;
	
	GraphItem(){}
	
	GraphItem(String description, String color, String percent) {
		this.description = description;
		this.color = color;
		this.percent = percent;
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	public String getColor() {
		return color;
	}
	
	public String getPercent() {
		return percent;
	}
	
}
