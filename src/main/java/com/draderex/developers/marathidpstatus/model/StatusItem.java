/*
 * A plain data holder for one status: its text, its category key and a title, each assigned
 * through its setter. Being Serializable lets instances travel inside an Intent or Bundle.
 */
package com.draderex.developers.marathidpstatus.model;

import java.io.Serializable;

public class StatusItem implements Serializable {
    private String text, category, title;

    /**
     * The arguments are ordered title, text, category, which differs from the field declaration
     * order.
     */
    public StatusItem(String title, String text, String category) {
        this.setText(text);
        this.setCategory(category);
        this.setTitle(title);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
