package app.chat;

/**
 * Holds a contact's organization: company name, job title, and an Organization TYPE_* constant with
 * its label.
 */
public class CompanyEntry {

    private int type;
    private String company;
    private String title;
    private String label;

    public CompanyEntry(){

    }

    public CompanyEntry(int type, String company, String title, String label) {

        this.type = type;
        this.company = company;
        this.title = title;
        this.label = label;
    }

    public String getCompany() { return StringUtils.isNotEmpty(company) ? company : ""; }

    public String getTitle() { return StringUtils.isNotEmpty(title) ? title : ""; }

    public String getLabel() { return StringUtils.isNotEmpty(label) ? label : ""; }

    public int getType() { return type; }
}
