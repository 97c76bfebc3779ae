/*
 * Keeps an ordered queue of Event objects, each built from two strings, with ways to add that
 * avoid duplicates, either anywhere in the queue or only next to the last entry, and to take
 * entries first in, first out through getNext.
 */
package com.cybevia.home.handlers;

import com.cybevia.home.objects.Event;

import java.util.ArrayList;

public class Events {
	public Events(){
		events = new ArrayList<Event>();
	}
	ArrayList<Event> events;
	
	public void addEvent(String et, String pname){
		// Equality uses Event.compare, and a matching event anywhere in the queue blocks the add.
		if (indexOf(new Event(et,pname))==-1){
			events.add(new Event(et, pname));
		}
		
		
	}
	public void addEventUnlessLast(String et, String pname){
		// Only the newest entry is checked; when empty, last() returns a fresh Event for the
		// comparison.
		if (!last().compare(new Event(et, pname))){

			events.add(new Event(et, pname));

		}
		
	}
	
	/**
	 * Ensures a single copy that sits at the end: existing [A, B, C], adding A gives [B, C, A].
	 */
	public void addOrMoveToEnd(String et, String pname){
		int index = indexOf(new Event(et,pname));
		if (index>-1){
			events.remove(index);
		}
		events.add(new Event(et, pname));
	}
	
	public int size(){
		return events.size();
	}
	
	/**
	 * Removes and returns the oldest event, or null when the queue is empty.
	 */
	public Event getNext(){
		Event event;
		if (size()==0) return null;
		else{
			event = events.get(0);
			events.remove(0);
		}
		return event;
	}
	public void reset(){
		events = new ArrayList<Event>();
	}
	
	public Event last(){
		return events.size()==0?new Event():events.get(events.size()-1);
	}

	public int indexOf(Event e){
		int i;
		for (i=0;i<size();i++){
			if (events.get(i).compare(e)) return i;
		}return -1;
	}

}
