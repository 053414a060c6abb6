package calllog;

/**
 * One row of the ignore_list table: a number whose calls are not recorded.
 */
public class IgnoreEntry {

    private final int id;
    private final String phoneNumber;

    public IgnoreEntry(int id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
