package mukesh.call;

/**
 * A phone-book entry read by NewContactsFragment: the display name and the number in E.164 form,
 * which CallLogAdapter matches against call-log numbers.
 */
public class Contact {

    private String name;
    private String number;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }
}
