/*
 * Holds the values of one horoscope card, set once in the constructor with no setters. rating is a
 * boxed Double, so it can be null, and the adapter treats null as having no rating.
 */
package app.horoscope;

public class HoroscopeItem {

    private String code;
    private String title;
    private String content;
    private int rank;
    private Double rating;

    public HoroscopeItem(String code, String title, String content, int rank, Double rating) {
        this.code = code;
        this.title = title;
        this.content = content;
        this.rank = rank;
        this.rating = rating;
    }

    public Double getRating() {
        return rating;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }
}
