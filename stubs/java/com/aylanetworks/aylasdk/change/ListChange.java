// Stand-in for the Ayla SDK's device-list change event.
package com.aylanetworks.aylasdk.change;

public class ListChange {
    private final String added, removed;

    public ListChange(String added, String removed) {
        this.added = added;
        this.removed = removed;
    }

    @Override
    public String toString() {
        return "ListChange{added=" + added + ", removed=" + removed + "}";
    }
}
