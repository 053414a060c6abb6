/*
 * Plain holder for a list row: a title and subtitle set through the constructor, an arbitrary
 * payload object and a selected flag, each with accessors; the no-argument constructor leaves the
 * strings and payload null and selected false.
 */
package app.calllist;

public class ItemData {

    private String title;
    private String subtitle;
    private Object payload;
    private boolean selected;

    public ItemData(){}
    public ItemData(String title, String subtitle) {
        super();
        this.title = title;
        this.subtitle = subtitle;
    }
    public String getTitle() {
        return title;
    }
    public String getSubtitle(){return subtitle;}
    public Object getPayload(){return payload;}
    public void setPayload(Object object){payload = object;}
    public boolean isSelected(){return selected;}
    public void setSelected(boolean selected){ this.selected = selected; }
}
