/*
 * Plain holder: the id is fixed at construction, while title and body can be changed in place, so
 * a list entry can be edited without being replaced.
 */
package template;

/**
 * A stored template as the template screens list it.
 */
public class TemplateItem {
    private int id;
    private String title;
    private String body;

    public TemplateItem(int id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
