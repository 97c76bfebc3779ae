/*
 * Pairs an event type with a package name; compare matches only when both strings are equal, and
 * the no-argument constructor uses empty strings for both.
 */
package com.cybevia.home.objects;

/**
 * 이벤트 종류와 패키지 이름을 가진다.
 */

public class Event {

    String eventType, packageName;

    public Event(String et, String pname) {
        this.eventType = et;

        this.packageName = pname;
    }

    public Event() {
        this.eventType = "";
        this.packageName = "";
    }

    public String getType() {
        return eventType;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean compare(Event ev) {
        return ev.getPackageName().equals(packageName) && ev.getType().equals(eventType);
    }

}
