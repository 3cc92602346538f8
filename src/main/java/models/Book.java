/*
 * Mutable holder for one catalogue entry: id, title, download url, size and cover image url, each
 * written and read through its own accessor with no checks, so any of them may be null.
 */
package models;

/**
 * One book of the catalogue, as the library's API lists it.
 */
public class Book {
    private String id;
    private String title;
    private String url;
    /**
     * The size is kept as text, not as a number.
     */
    private String size;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
