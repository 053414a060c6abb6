/*
 * Holds one call recording's data for the list adapters. That covers file path and name, display
 * name, phone number, date, duration and size text, direction, an important flag, and two untyped
 * slots for a contact photo and a direction icon. CallListAdapter fills most of the text fields
 * and the two slots when they are null, on first display or filtering, and caches them here.
 * Neither equals nor hashCode is overridden, so lists and maps match records by identity.
 */
package app.calllist;

public class CallRecord {

    private String filePath;
    private String fileName;
    private String displayName;
    /**
     * Stored as Object; CallListAdapter casts it to Drawable when reading, so anything else put
     * here fails that cast.
     */
    private Object photo;
    private String date;
    private String phoneNumber;
    private Object icon;
    private String duration;
    private String fileSize;
   /**
    * CallListAdapter overwrites this flag from the database on every bind.
    */
   private boolean important;
    private  boolean incoming;

    public Object getIcon() {
        return icon;
    }

    public void setIcon(Object icon) {
        this.icon = icon;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public String getDuration() {
        return duration;
    }

    public void setPhoto(Object photo) {
        this.photo = photo;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public Object getPhoto() {
        return photo;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDate() {
        return date;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFileSize() {
        return fileSize;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isIncoming() {
        return incoming;
    }
}
