package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The accounts of the logged-in user (his private one and those of the companies he acts for), as
 * the account server lists them. OnAccountDataLoaded tells when they changed.
 */
public class AccountManager {

    private static final String TAG = "AccountManager";
    private static final String ACCOUNTS_URL = "https://webapi.vendor.example/AccountService/v1/accounts";
    private static AccountManager INSTANCE;

    private final OkHttpClient client = new OkHttpClient();
    private final List<JSONObject> accounts = new ArrayList<>();

    public static synchronized AccountManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AccountManager();
        }
        return INSTANCE;
    }

    /** Loads the user's accounts with his token; answers a JSON array of account objects. */
    public void loadAccountData() {
        LoginManager loginManager = LoginManager.Companion.getInstance();
        String token = loginManager == null ? null : loginManager.getWebToken();
        if (token == null) {
            return;
        }
        Request request = new Request.Builder()
                .url(SlitteApp.Companion.serverUrl(ACCOUNTS_URL))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "loading accounts failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        Log.w(TAG, "loading accounts refused", new LogData().add("code", r.code()));
                        return;
                    }
                    JSONArray array = new JSONArray(r.body().string());
                    synchronized (accounts) {
                        accounts.clear();
                        for (int i = 0; i < array.length(); i++) {
                            accounts.add(array.getJSONObject(i));
                        }
                    }
                    EventBus.getInstance().post(new OnAccountDataLoaded());
                } catch (Exception e) {
                    Log.e(TAG, e, "accounts response");
                }
            }
        });
    }

    /** The kinds of account: the person's own and those of the companies he acts for. */
    public enum ACCOUNT_TYPE {
        PRIVATE, COMPANY
    }

    /** An account of the logged-in person. */
    public static class Account {
        private final String personId;

        Account(String personId) {
            this.personId = personId;
        }

        /** The id of the person the account belongs to: the logged-in person. */
        public String getPersonId() {
            return personId;
        }
    }

    /** The logged-in person's first account of the type, as last loaded; null when he has none. */
    public Account getAccount(ACCOUNT_TYPE type) {
        LoginManager loginManager = LoginManager.Companion.getInstance();
        String personId = loginManager == null ? null : loginManager.getPersonID();
        synchronized (accounts) {
            for (JSONObject account : accounts) {
                if (type.name().equalsIgnoreCase(account.optString("type"))) {
                    return new Account(personId);
                }
            }
        }
        return null;
    }

    public void clearAccounts() {
        synchronized (accounts) {
            accounts.clear();
        }
    }
}
