/*
 * Shows a dialog that lists phone contacts, lets the user filter them by typing, and lets them
 * mark contacts for an e-mail invitation. Contacts come either from the constructor or from a
 * GetPhoneContactsTask, whose results come back through the HandleGetPhoneContacts callbacks into
 * setContacts and the inner ContactListAdapter. Tapping a row toggles that contact's e-mail in the
 * adapter's selection and swaps its icon. Pressing Ok starts one InviteContactTask per selected
 * e-mail and shows a wait dialog on the hosting HomeActivity. Only one contacts query is kept at a
 * time, each new one cancelling the previous, and a running query is cancelled on detach.
 */
package com.valvilor.android.edeally;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valvilor.android.edeally.model.PhoneContact;
import com.valvilor.android.edeally.servercom.HandleInviteContact;
import com.valvilor.android.edeally.servercom.InviteContactTask;
import com.valvilor.android.edeally.widget.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two constructors exist: the empty one leaves an empty adapter and a null invitation handler, so
 * onCreateDialog then queries contacts itself, while the other starts with the given contacts and
 * handler.
 */
@SuppressLint("ValidFragment")
public class MailInvitationDialogFragment extends DialogFragment implements HandleGetPhoneContacts {

	public static final String TAG  = "INVITATION_FRAGMENT";

	/**
	 * Starts empty and is replaced when contacts are passed to the constructor; this same instance
	 * is bound to the list and read by the Ok handler.
	 */
	private ContactListAdapter adapter = new ContactListAdapter();

	/**
	 * Latest contacts query, kept so the next query or onDetach can cancel it.
	 */
	private GetPhoneContactsTask getContactsTask;

	private ListView list;
	private EditText searchText;
	private ProgressBar progressBar;
	private MagicTextView noResultText;

	/**
	 * Passed to every InviteContactTask; it stays null when the empty constructor was used.
	 */
	private HandleInviteContact invitationHandler = null;
	/**
	 * Tasks started by the last Ok press; the next press cancels them before starting new ones.
	 */
	private List<InviteContactTask> invitationTasks = new ArrayList<InviteContactTask>();

	public MailInvitationDialogFragment () {
	}


	public MailInvitationDialogFragment (List<PhoneContact> contacts,
			HandleInviteContact handler) {

		adapter = new ContactListAdapter(contacts);
		invitationHandler = handler;
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// No parent is given because AlertDialog.Builder.setView supplies the container.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_invitation, null);
		list = (ListView)v.findViewById(R.id.invitation_list);
		searchText = (EditText)v.findViewById(R.id.invitation_search_edit_text);
		progressBar = (ProgressBar)v.findViewById(R.id.invitation_progressbar);
		noResultText = (MagicTextView)v.findViewById(R.id.invitation_no_result);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				// The selection is toggled before it is read back, so isSelected reports the new
				// state: a contact just selected gets picto_mail_default, one just deselected gets
				// picto_mail_active, matching getView.
				adapter.toggleItemSelection(position);

				// The holder was attached as the tag when getView inflated this row.
				ViewHolder holder = (ViewHolder) view.getTag();

				PhoneContact contact = (PhoneContact) adapter.getItem(position);

				if(adapter.isSelected(contact.getEmail())) {
					holder.mailButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_default));
				}
				else {
					holder.mailButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_active));
				}
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Each keystroke starts a new query with the whole current text; getContacts
				// cancels the one still running.
				getContacts(s.toString());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// A query runs only when the adapter is empty. If contacts came through the constructor,
		// or a result reached setContacts before the views existed, the list is shown at once.
		if (adapter.getContacts().size() == 0) {
			getContacts();
		}
		else {

			progressBar.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}


		return new AlertDialog.Builder(getActivity())
		.setView(v)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Invitations still running from an earlier Ok press are cancelled so that no
				// e-mail is sent twice by overlapping batches.
				for (InviteContactTask task : invitationTasks) {
					task.cancel(true);
				}
				invitationTasks.clear();
				
				List<String> list = adapter.getSelectedItems();
				// Only the final task is flagged as last. For example, with three selected e-mails
				// the flags are false, false, true, so the wait dialog is closed after the final
				// task.
				for(int i = 0; i < list.size(); ++i) {
					String item = list.get(i);
					boolean isLast = i == list.size() - 1;
					InviteContactTask task = new InviteContactTask(getActivity(), invitationHandler, isLast);
					invitationTasks.add(task);
					task.execute(item);
				}
				// The cast requires HomeActivity as host. Any wait dialog already showing is
				// replaced, not stacked. The last invitation task dismisses the new one, so none is
				// shown when nothing was selected.
				HomeActivity homeActivity = (HomeActivity)getActivity();
				if(homeActivity.progress != null && homeActivity.progress.isShowing())
					homeActivity.progress.dismiss();
				if(list.isEmpty())
					return;

				homeActivity.progress = new ProgressDialog(homeActivity);
				homeActivity.progress.setCancelable(false);
				homeActivity.progress.setMessage(homeActivity.getString(R.string.invitecontact_wait));
				homeActivity.progress.show();

			}
		})
		.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// User cancelled the dialog
			}
		})
		.create();

	}


	@Override
	public void onDetach() {
		// Dropping the running query here stops its callback from reaching a fragment that no
		// longer has an activity.
		super.onDetach();
		// A query still running when the dialog closes is dropped.
		if (getContactsTask != null)
			getContactsTask.cancel(true);
	}

	@Override
	public void onGetPhoneContactsSucceed(List<PhoneContact> contactList) {

		setContacts(contactList);
	}


	@Override
	public void onGetPhoneContactsFailed(String message) {

		// A failed query shows the message and closes the whole dialog rather than an empty list.
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		dismiss();

	}

	/**
	 * The adapter is always updated, but views are touched only when progressBar is set, that is
	 * after onCreateDialog. A result that arrives earlier is only stored, and onCreateDialog later
	 * finds the adapter non-empty and shows it.
	 */
	public void setContacts(List<PhoneContact> contacts) {

		adapter.setContactList(contacts);

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);

			// An empty result shows the no-result text; the list stays hidden because getContacts
			// hid it when the query started.
			if (contacts.size() > 0)
				list.setVisibility(View.VISIBLE);
			else
				noResultText.setVisibility(View.VISIBLE);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the views without null checks, so it must only be called after onCreateDialog has bound
	 * them.
	 */
	public void getContacts(String key) {
		progressBar.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		noResultText.setVisibility(View.GONE);

		if (getContactsTask != null)
			getContactsTask.cancel(true);

		getContactsTask = new GetPhoneContactsTask(getActivity(),
				this,
				getActivity().getContentResolver());
		getContactsTask.execute(key);
	}


	/**
	 * Same as getContacts(String) but runs the task with no search key; it is used for the first
	 * load when the adapter is empty.
	 */
	public void getContacts() {
		progressBar.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		noResultText.setVisibility(View.GONE);

		if (getContactsTask != null)
			getContactsTask.cancel(true);

		getContactsTask = new GetPhoneContactsTask(getActivity(),
				this,
				getActivity().getContentResolver());
		getContactsTask.execute();
	}




	/**
	 * Holds the contact list by reference and the selection as a separate list of e-mail strings.
	 * The selection is never cleared by setContactList, so contacts picked before a new search
	 * stay selected and are invited on Ok even when no longer shown. Two contacts with the same
	 * e-mail are selected and shown together.
	 */
	class ContactListAdapter extends BaseAdapter {

		List<PhoneContact> contacts = new ArrayList<PhoneContact>();
		List<String> selectedItems = new ArrayList<String>();


		public ContactListAdapter() {

		}

		public ContactListAdapter(List<PhoneContact> contactsList) {

			contacts = contactsList;
			selectedItems = new ArrayList<String>();
		}

		/**
		 * The null check only covers null entries; an index outside the list throws from List.get
		 * before it is reached.
		 */
		public void toggleItemSelection(int position) {
			PhoneContact contact = (PhoneContact) getItem(position);

			if(contact != null) {

				if(isSelected(contact.getEmail()))
					selectedItems.remove(contact.getEmail());
				else
					selectedItems.add(contact.getEmail());
			}

		}

		/**
		 * A linear contains on the list, so its cost grows with the number of selected e-mails.
		 */
		public boolean isSelected(String mail) {
			return selectedItems.contains(mail);
		}

		/**
		 * Returns the live list itself, not a copy; the Ok handler iterates it directly.
		 */
		public List<String> getSelectedItems() {
			return selectedItems;
		}

		public List<PhoneContact> getContacts() {
			return contacts;
		}

		public void setContactList(List<PhoneContact> contactsList) {
			contacts = contactsList;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int index) {
			return contacts.get(index);
		}

		@Override
		public long getItemId(int index) {

			// Row ids come from the contact's own id, not from its position.
			return contacts.get(index).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// A recycled row already carries its ViewHolder, so inflation and view lookups happen
			// only for new rows.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getActivity());
				v = vi.inflate(R.layout.invitation_item, null);

				ViewHolder holder = new ViewHolder();
				holder.contactName = (MagicTextView)v.findViewById(R.id.invitation_item_name);
				holder.contactMail = (MagicTextView)v.findViewById(R.id.invitation_item_email);
				holder.mailButtonImage = (ImageView)v.findViewById(R.id.invitation_item_mail_button);

				v.setTag(holder);

			}

			PhoneContact contact = (PhoneContact) getItem(position);

			if (contact != null) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.contactName.setText(contact.getName());
				holder.contactMail.setText(contact.getEmail());

				// Reads the selection through the fragment's adapter field, which is this same
				// adapter, and uses the same icon mapping as onItemClick.
				if(adapter.isSelected(contact.getEmail()))
					holder.mailButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_default));
				else
					holder.mailButtonImage.setImageDrawable(getResources().getDrawable(R.drawable.picto_mail_active));
			}

			return v;
		}
	}

	/**
	 * Caches a row's child views so they are looked up once per inflated row.
	 */
	class ViewHolder {
		MagicTextView contactName;
		MagicTextView contactMail;
		ImageView mailButtonImage;
	}



}
