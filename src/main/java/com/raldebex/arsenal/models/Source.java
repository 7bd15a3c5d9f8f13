package com.raldebex.arsenal.models;

/**
 * A news site and its address.
 */
public class Source {

    private String site;
    private String url;

    public Source(String site, String url) {
        this.site = site;
        this.url = url;
    }

    public String getSite() {
        return site;
    }
}
