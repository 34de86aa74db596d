// Stand-in for com.google.android.gms.common.AccountPicker (Google Play services basement): the
// intent of the platform's account chooser for the allowed account types.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        String[] types = options.allowableAccountTypes == null
                ? null : options.allowableAccountTypes.toArray(new String[0]);
        // This opens the platform's chooser, whereas the library's intent goes to the chooser of
        // Google Play services.
        return AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
    }

    public static class AccountChooserOptions {
        private List<String> allowableAccountTypes;

        public static class Builder {
            private List<String> allowableAccountTypes;

            public Builder setAllowableAccountsTypes(List<String> types) {
                this.allowableAccountTypes = types == null ? null : new ArrayList<>(types);
                return this;
            }

            public AccountChooserOptions build() {
                AccountChooserOptions options = new AccountChooserOptions();
                options.allowableAccountTypes = allowableAccountTypes;
                return options;
            }
        }
    }
}
