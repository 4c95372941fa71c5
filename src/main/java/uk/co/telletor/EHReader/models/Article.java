/*
 * A persisted news post as Realm stores it: text fields, the post's date, a postOrder number and a
 * list of linked Category records. A post belongs to a category by a link in that list, so one
 * Category row can be shared by many posts. Queries such as categories.id equal to -2 select the
 * posts the reader has downloaded.
 */
package uk.co.telletor.EHReader.models;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Article extends RealmObject {

    private int id;
    private String title;
    private String content;
    private String author;
    private String description;
    private String thumbnail;
    /**
     * The list row shows the placeholder drawable for a post whose thumbnail is the empty string.
     */
    private String image;
    private String url;
    private Date date;
    private int postOrder;
    /**
     * On a managed object, setCategories replaces the stored links instead of merging them;
     * getCategories().add links one more category.
     */
    private RealmList<Category> categories;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPostOrder() {
        return postOrder;
    }

    public void setPostOrder(int postOrder) {
        this.postOrder = postOrder;
    }

    public RealmList<Category> getCategories() {
        return categories;
    }

    public void setCategories(RealmList<Category> categories) {
        this.categories = categories;
    }
}
