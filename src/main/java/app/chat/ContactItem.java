/*
 * Collects one contact's name parts, organization, starred flag, account id and lookup key, plus
 * lists of phones, emails, postal addresses, extras and events. String getters fall back to an
 * empty string when StringUtils.isNotEmpty rejects the field, except getLookupKey, which returns
 * the raw value. List getters hand out the live lists, so callers that change them change the
 * contact, and the add and remove methods edit those same lists.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

public class ContactItem {

    private String lookupKey;

    private String displayName;

    private String givenName;

    private String middleName;

    private String familyName;

    private String organization;

    private boolean starred;

    private String accountId;

    /**
     * Each list starts empty and non-null; the add methods recreate a list if the field is null,
     * and the remove methods do nothing in that case.
     */
    private List<PhoneEntry> phones = new ArrayList<PhoneEntry>();

    private List<EmailEntry> emails = new ArrayList<>();

    private List<PostalAddress> addresses = new ArrayList<>();

    private List<ContactExtra> extras = new ArrayList<>();

    private List<ContactEvent> events = new ArrayList<>();

    /**
     * Starts as an empty CompanyEntry, so getCompany() is non-null unless setCompany(null) is called.
     */
    private CompanyEntry company = new CompanyEntry();

    /**
     * Leaves every string field null and starred false until setters run, while company already
     * holds a fresh CompanyEntry.
     */
    public ContactItem() {

    }

    public String getDisplayName() {
        return StringUtils.isNotEmpty(displayName) ? displayName : "";
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOrganization() {
        return StringUtils.isNotEmpty(organization) ? organization : "";
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getGivenName() {
        return StringUtils.isNotEmpty(givenName) ? givenName : "";
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return StringUtils.isNotEmpty(familyName) ? familyName : "";
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getMiddleName() {
        return StringUtils.isNotEmpty(middleName) ? middleName : "";
    }

    public void setMiddleName(String midName) {
        this.middleName = midName;
    }

    public String getAccountId() {
        return StringUtils.isNotEmpty(accountId) ? accountId : "";
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLookupKey(){
        return this.lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    /**
     * Looks the account up by accountId through ChatManager's message sender and returns an empty
     * string when none is found.
     */
    public String getAccountName() {

        User account = ChatManager.getInstance().getMessageSender().findAccount(accountId);

        if(account == null) {
            return "";
        }

        return account.getPictureUrl();
    }

    public CompanyEntry getCompany() { return this.company; }

    public void setCompany(CompanyEntry company) {
        this.company = company;
    }

    public boolean isStarred(){
        return this.starred;
    }

    public void setStarred(boolean isStarred){
        this.starred = isStarred;
    }

    /**
     * Returns the list itself rather than a copy, so adding to it has the same effect as addPhone.
     */
    public List<PhoneEntry> getPhones(){
        return phones;
    }

    public List<EmailEntry> getEmails(){
        return emails;
    }

    public List<PostalAddress> getAddresses(){
        return addresses;
    }

    public List<ContactExtra> getExtras(){
        return extras;
    }

    public List<ContactEvent> getEvents(){
        return events;
    }

    /**
     * Appends without checking for duplicates, so adding the same entry twice stores it twice; the
     * other add methods behave the same way.
     */
    public void addEmail(EmailEntry entry){

        if (this.emails == null) {
            this.emails  = new ArrayList<>();
        }

        this.emails.add(entry);
    }

    public void addPhone(PhoneEntry entry){

        if (this.phones == null) {
            this.phones  = new ArrayList<>();
        }

        this.phones.add(entry);
    }

    public void addAddress(PostalAddress entry){

        if (this.addresses == null) {
            this.addresses  = new ArrayList<>();
        }

        this.addresses.add(entry);
    }

    public void addExtra(ContactExtra entry){

        if (this.extras == null) {
            this.extras  = new ArrayList<>();
        }

        this.extras.add(entry);
    }

    public void addEvent(ContactEvent entry){

        if (this.events == null) {
            this.events  = new ArrayList<>();
        }

        this.events.add(entry);
    }

    /**
     * List.remove drops the first element for which equals holds; EmailEntry, PostalAddress,
     * ContactExtra and ContactEvent do not override equals, so for them only the same instance is
     * removed. An entry that is not in the list is ignored.
     */
    public void removeEmail(EmailEntry entry){

        if (this.emails != null) {
            this.emails.remove(entry);
        }

    }

    public void removePhone(PhoneEntry entry){

        if (this.phones != null) {
            this.phones.remove(entry);
        }

    }

    public void removeAddress(PostalAddress entry){

        if (this.addresses != null) {
            this.addresses.remove(entry);
        }

    }

    public void removeExtra(ContactExtra entry){

        if (this.extras != null) {
            this.extras.remove(entry);
        }

    }

    public void removeEvent(ContactEvent entry){

        if (this.events != null) {
            this.events.remove(entry);
        }

    }

}
