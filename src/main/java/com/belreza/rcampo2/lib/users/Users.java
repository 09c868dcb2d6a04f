/*
 * Holds the User objects built from the device's accounts of this app's type, with lookup by
 * position or identity and a search that filters them into a new Users. fetch fills the list from
 * AccountManager. pesquisa, get, index and remove then work on that list, which stays empty if
 * fetch was not called or found nothing.
 */
package com.belreza.rcampo2.lib.users;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class Users {

    private Context context;
    public List<User> users = new ArrayList<>();

    public Users(Context context) {
        this.context = context;
    }

    /**
     * Collects every account whose type equals "com.belreza.rcampo2", ignoring case. Because each
     * user is inserted at index 0, the list ends up in the reverse of getAccounts() order. Calling
     * this twice appends the same accounts again. Any exception ends the loop and keeps the users
     * added so far.
     */
    public void fetch() {

        if (this.context == null) {
            return;
        }

        try {
            AccountManager manager = AccountManager.get(this.context);

            Account[] accounts = manager.getAccounts();
            if (accounts == null || accounts.length <= 0) {
                return;
            }

            for (Account account : accounts) {
                if (account.type != null && account.type.equalsIgnoreCase("com.belreza.rcampo2")) {
                    String password = manager.getPassword(account);
                    // peekAuthToken reads a cached "Full access" token without prompting, so the
                    // API key passed to User may be null.
                    String accessToken = manager.peekAuthToken(account, "Full access");

                    User user = new User(this.context, account, password, accessToken);
                    this.users.add(0, user);
                }
            }
        } catch (Exception e) {
            Logger.error(this.getClass(), "fetch", e);
        }
    }

    public Users pesquisa(String pesquisa) {

        // An empty search returns this same instance, not a copy, so removing from the result also
        // removes from the original.
        if (pesquisa == null || pesquisa.isEmpty() || this.size() == 0) {
            return this;
        }

        // The filtered Users holds the same User objects as this one.
        Users users = new Users(this.context);

        for (User user : this.users) {
            if (user != null && user.corresponde(pesquisa)) {
                users.add(user);
            }
        }

        return users;
    }

    private void add(User user) {
        this.users.add(user);
    }

    public int size() {
        return this.users.size();
    }

    public User get(int position) {
        // An out-of-range position yields null instead of throwing.
        if (position < 0 || position >= this.users.size()) {
            return null;
        }

        return this.users.get(position);
    }

    public int index(User user) {

        int index = -1;

        if (user != null) {
            // User defines no equals, so indexOf, and remove below, match by identity.
            index = this.users.indexOf(user);
        }

        return index;
    }

    public boolean remove(User user) {
        return this.users.remove(user);
    }
}
