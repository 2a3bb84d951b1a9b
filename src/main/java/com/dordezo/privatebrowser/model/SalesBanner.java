/*
 * Holds a banner id and its link, both set once in the constructor and only read back through the
 * getters.
 */
package com.dordezo.privatebrowser.model;

/**
 * The sales banner the server offers: its id, reported back on view and click, and the page to
 * show.
 */
public class SalesBanner {

    private final int id;
    private final String link;

    public SalesBanner(int id, String link) {
        this.id = id;
        this.link = link;
    }

    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }
}
