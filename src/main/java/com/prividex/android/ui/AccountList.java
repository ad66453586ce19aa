package com.prividex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.widgets.SettingsItem;

/**
 * Lists the accounts by e-mail, each opening its AccountSettings, and an entry to add one. The
 * list is rebuilt on every start, so it follows accounts added or removed meanwhile.
 */
public class AccountList extends FlipSettingsActivity {

	/**
	 * The add entry depends on no settings, so it is built once and shared by all instances.
	 */
	private static final FlipSettingsActivity.ItemInfo ADD[] = {
		new FlipSettingsActivity.ItemInfo(0, R.string.account_list_add_account, ItemType.NORMAL) {
			public void onClick(View v) {
				v.getContext().startActivity(new Intent(v.getContext(), AddAccount.class));
			}
		},
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list);
		setTitle(R.string.title_accounts);
	}

	@Override
	public void refresh() {
		FlipSettings settings = FlipSettings.GetInstance();
		// One entry per stored account, in the settings' order; with no accounts the section is
		// empty.
		FlipSettingsActivity.ItemInfo accounts[] = new FlipSettingsActivity.ItemInfo[settings.getAccountCount()];
		for (int i = 0; i < accounts.length; ++i) {
			// Final so the anonymous item keeps this account for its colour and its click.
			final AccountInfo account = settings.getAccount(i);
			accounts[i] = new FlipSettingsActivity.ItemInfo(R.drawable.g935_050_n_icon_flip_settings_sm, account.getEmail(), ItemType.NORMAL) {
				void setup(SettingsItem item) {
					super.setup(item);
					// Accounts that are signed in and authorized are told apart by colour.
					boolean authorized = account.isLogged() && !account.isPending();
					((TextView) item.findViewById(R.id.Label)).setTextColor(getResources().getColor(
							authorized ? R.color.authorized_account : R.color.unauthorized_account));
				}
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), AccountSettings.class);
					// Only the e-mail is passed, not the AccountInfo itself.
					intent.putExtra(AccountSettings.PARAM_EMAIL, account.getEmail());
					v.getContext().startActivity(intent);
				}
			};
		}
		createSection(R.id.Accounts, accounts);
		createSection(R.id.AddAccount, ADD);
	}
}
