/*
 * Serializable model of a chat group: identity and descriptive fields, display flags, an ordered
 * map from member key to role, and an ordered set of role keys that fixes each role's colour.
 * Member keys are turned into User objects through the ChatManager singleton's logged user and
 * message sender, and picture URLs are built from the server URL and the logged user's details.
 * Colour lookups run member key to role, role to its position among the role keys, and position to
 * a palette colour.
 */
package app.chat;

import android.net.Uri;

import com.melvarex.dev.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatGroup implements Serializable {

    /**
     * Static, so one value is shared by every ChatGroup, and it is not part of any instance's
     * serialized state.
     */
    public static boolean enabled=true;
    private  String groupId;
    private String name;
    private String owner;
    private String topic;
    private String iconUrl = "";
    private Long createdOn;
    private String displayName;
    private String category;
    String description;
    private String inviteCode;
    private boolean locked;
    boolean active = false;
    private boolean pinned;
    private boolean hidden;
    /** Whether the server holds a photo of the group (set when the photo is changed). */
    private boolean hasPicture;
    /**
     * Maps each member key to that member's role string; insertion order is kept, so member lists
     * and admin lists come out in the order members were added.
     */
    private LinkedHashMap<String, String > members = new LinkedHashMap<>();

    /**
     * A role key's position in insertion order picks its colour in getRoleColor; this class never
     * reads the values.
     */
    private LinkedHashMap<String, String> roles = new LinkedHashMap<>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setCreatedOn(Long time){
        this.createdOn = time;
    }

    public Long getCreatedOn(){
        return createdOn;
    }

    /**
     * Builds the picture URL from the server URL with path segments picture, the logged user's
     * last name passed through Crypto.encrypt, first name, email address, group id, size, android
     * and the user's token. The size is parsed as an integer and capped at 512, so "800" gives 512
     * and "64" gives 64.
     */
    public String getPictureUrl(String size) {
        try {
            int s = Math.min(Integer.parseInt(size),512);
            User user = ChatManager.getInstance().getLoggedUser();
            String token = user.getToken();

            return Uri.parse(Config.getServerUrl()).buildUpon()
                    .appendPath("picture")
                    .appendPath(Crypto.encrypt(user.getLastName()))
                    .appendPath(user.getFirstName())
                    .appendPath(user.getEmailAddress())
                    .appendPath(getGroupId())
                    .appendPath(String.valueOf(s))
                    .appendPath("android")
                    .appendPath(token)
                    .build().toString();
        }catch (Exception e){
            // Any exception, such as a non-numeric size or a null logged user, is printed and the
            // method falls through to return an empty string.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same URL as getPictureUrl but with the size segment fixed at 100 and no parsing; it fails
     * the same way, returning an empty string.
     */
    public String getThumbnailUrl() {
        try {
            User user = ChatManager.getInstance().getLoggedUser();
            String token = user.getToken();

            return Uri.parse(Config.getServerUrl()).buildUpon()
                    .appendPath("picture")
                    .appendPath(Crypto.encrypt(user.getLastName()))
                    .appendPath(user.getFirstName())
                    .appendPath(user.getEmailAddress())
                    .appendPath(getGroupId())
                    .appendPath("100")
                    .appendPath("android")
                    .appendPath(token)
                    .build().toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes the group's
     * membership.
     */
    public Map<String, String> getMembers() {
        return members;
    }

    /**
     * Adds each entry through addMember; like putAllMembers, a key that is already present has its
     * role overwritten.
     */
    public void addMembers(Map<String, String> members){
        for (Map.Entry<String, String> member : members.entrySet()) {
            addMember(member.getKey(),member.getValue());
        }
    }

    public void putAllMembers(Map<String, String> members){
        this.members.putAll(members);
    }

    public void addMember(String key,String value)
    {
        this.members.put(key,value);
    }

    public void addRole(String key,String value)
    {
        this.roles.put(key,value);
    }

    public List<User> getMemberList() {
        return resolveMembers(members);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isPinned() { return pinned; }

    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    /**
     * Keeps member order. The logged user's own key maps to the logged user object, as in
     * getAdminContacts. Unknown keys become placeholder AccountData entries, except "system",
     * which is dropped. A null map gives an empty list.
     */
    private List<User> resolveMembers(Map<String, String> members){
        List<User> resolvedMembers = new ArrayList<>();
        if (null == members)
            return resolvedMembers;

        for (Map.Entry<String, String> m : members.entrySet()) {
            User me = ChatManager.getInstance().getLoggedUser();
            User user = m.getKey().equals(me.getEmail()) ? me : ChatManager.getInstance().getMessageSender().findUser(m.getKey());
            // For members me, "system" and "bob", where findUser returns null for both of the
            // other keys, the result is the logged user followed by a UserAccount for "bob";
            // "system" is still added if findUser resolves it.
            if (user != null)
                resolvedMembers.add(user);
            else if (!m.getKey().equals("system"))
                resolvedMembers.add(new UserAccount(m.getKey(), ""));
        }
        return resolvedMembers;
    }

    /**
     * Picks members whose role is exactly "admin" (case-sensitive, so "Admin" is skipped) and
     * keeps member order. Unlike resolveMembers, an unresolved key, "system" included, becomes a
     * UserAccount built from the key alone.
     */
    public List<User> getAdminContacts(){

        List<User> members = new ArrayList<>();
        for (Map.Entry<String, String> member : this.members.entrySet()) {
            String key = member.getKey();
            // Calling equals on the literal lets a null role simply fail the test.
            if("admin".equals(member.getValue())) {
                if(key.equals(ChatManager.getInstance().getLoggedUser().getEmail()))
                    members.add(ChatManager.getInstance().getLoggedUser());
                else {
                    User resolved = ChatManager.getInstance().getMessageSender().findUser(key);
                    if (resolved != null)
                        members.add(resolved);
                    else
                        members.add(new UserAccount(key));
                }
            }
        }
        return members;
    }

    public boolean hasMember(String member){
        if (members == null) return false;
        return members.containsKey(member);
    }

    public boolean hasTopicAndDisplayName(){
         return (StringUtils.isNotEmpty(this.getTopic())) &&
                 (StringUtils.isNotEmpty(this.getDisplayName()));
    }

    /**
     * Returns null both for a non-member and for a member whose stored role is null; the scan
     * finds the single entry for the key.
     */
    public String getMemberRole(String member){

        if(!hasMember(member)) return null;

        for (Map.Entry<String,String> entry : members.entrySet()) {
            if(entry.getKey().equals(member)){
                return entry.getValue();
            }
        }
        return null;
    }

    public void setMemberRole(String member, String memberRole){
        // Only changes existing members; an unknown key is ignored rather than added.
        if(!hasMember(member)) return;

        for (Map.Entry<String,String> entry : members.entrySet()) {
            if(entry.getKey().equals(member)){
                entry.setValue(memberRole);
            }
        }
    }

    /**
     * Compares the role case-insensitively against the role keys in insertion order and returns
     * ColorPalette.getColor for the matching position. For example, with roles added as "owner",
     * "admin", "member", the role "ADMIN" gives getColor(1). A null or unknown role falls through
     * to R.color.defaultNameAndBadgeColor.
     */
    public int getRoleColor(String role) {

        int index = 0;
        for (String key : roles.keySet()){
            if(key.equalsIgnoreCase(role))
                return ColorPalette.getColor(index);
            ++index;
        }

        return R.color.defaultNameAndBadgeColor;
    }


    public boolean hasPicture() {
        return hasPicture;
    }

    public void setHasPicture(boolean hasPicture) {
        this.hasPicture = hasPicture;
    }

    /** The name and badge colour of a member: the colour of the member's role. */
    public int getMemberColor(String member) {
        // A non-member has a null role, so it gets the default colour.
        return getRoleColor(getMemberRole(member));
    }

    @Override
    public String toString() {
        // Debug text covering only the id, creation time, icon, members, name and owner.
        return "ChatGroup{" +
                "groupId='" + groupId + '\'' +
                ", createdOn=" + createdOn +
                ", iconURL='" + iconUrl + '\'' +
                ", members=" + members +
                ", name='" + name + '\'' +
                ", owner='" + owner + '\'' +
                '}';
    }
}
