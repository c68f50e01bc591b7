package app.chat;

/**
 * Hears a tap on a row of MemberListAdapter.
 */
public interface MemberClickListener {
    void onMemberClick(User user, int position);
}
