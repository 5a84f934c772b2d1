package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritia.PPPWashtenawLivingstonMCA.R;

/**
 * The Contacts tab: the chosen set's name and its support contact.
 */
public class ContactsFragment extends Fragment implements BaseTabFragment {
	private ProtocolSet protocolSet;

	/**
	 * May run before the view exists or after it is gone. The set is kept, and onViewCreated shows
	 * it once the view is there.
	 */
	public void showProtocolSet(ProtocolSet set) {
		protocolSet = set;
		updateViews();
	}

	private void updateViews() {
		// Without a view the texts are filled in onViewCreated.
		View v = getView();
		if (v == null) return;

		TextView nameText = v.findViewById(R.id.contactsNameText);
		TextView supportText = v.findViewById(R.id.contactsSupportText);
		// With no set the footer text takes the name's place and the support line is cleared, so
		// the previous set's contact does not stay on screen.
		if (protocolSet == null) {
			nameText.setText(R.string.noProtocolSelectedFooter);
			supportText.setText("");
		} else {
			nameText.setText(protocolSet.name);
			supportText.setText(protocolSet.supportContact);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contacts, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateViews();
	}

	@Override
	public void setTabTag(String tabTag) {
		// The contacts view opens nothing on its tab's stack, so the tag is not needed.
	}

	@Override
	public boolean canBeSelected() {
		return true;
	}
}
