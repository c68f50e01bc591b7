/*
 * Click callback for a ContactItem, either alone or with its index.
 */
package app.chat;

public interface ItemClickListener {
	void onItemClick(ContactItem item);
	void onItemClickAt(ContactItem item,int index);
}
