/*
 * Immutable pair of two strings, href and url, set once in the constructor and only read
 * afterwards.
 */
package bean;

public class PicItem {

    private final String href;
    private final String url;

    public PicItem(String href, String url) {
        this.href = href;
        this.url = url;
    }

    public String getHref() {
        return href;
    }

    public String getUrl() {
        return url;
    }
}
