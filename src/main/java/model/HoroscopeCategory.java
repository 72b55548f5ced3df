/*
 * A mutable serializable bean whose natural ordering follows its order field, so lists of
 * categories sort by that field.
 */
package model;

import java.io.Serializable;

/**
 * One category of a horoscope (love, work...), ordered by {@code order}.
 */
public class HoroscopeCategory implements Serializable, Comparable<HoroscopeCategory> {
    /**
     * Fixed, so instances serialized earlier still deserialize after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private int order;
    private String type;
    private String title;
    private String text;
    /**
     * Boxed, so null means no rating is present.
     */
    private Double rating;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    @Override
    public int compareTo(HoroscopeCategory other) {
        // Integer.compare cannot overflow the way subtraction can. Equal orders compare as 0, and
        // a stable sort keeps those in input order.
        return Integer.compare(order, other.order);
    }
}
