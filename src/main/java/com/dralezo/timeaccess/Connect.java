/*
 * Chat screen: typed text is posted as a chat notification, and only after a 200 is it added to
 * the list as a message from the local "admin" author. No messages are loaded from the server
 * here, so the list holds only what was sent while this screen lives. onResume and onPause set the
 * shared "chatactive" preference so other code can tell whether this screen is in front.
 */
package com.dralezo.timeaccess;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Chat with the users, opened by a "New Message" push. Messages typed here go out through
 * issue_chat_notif; while this screen is in front, "chatactive" keeps pushes from being shown.
 */
public class Connect extends AppCompatActivity {

    SharedPreferences prefs;
    EditText etMessage;
    Button btnSend;
    MessagesListAdapter<ChatKitMessage> adapter;
    Author admin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);
        MessagesList messagesList = findViewById(R.id.messagesList);
        // The list adapter takes this author's id as the sender id, so ChatKit shows its messages
        // as outgoing; the null image loader means no avatars are loaded.
        admin = new Author("admin", "Admin", null, true);
        adapter = new MessagesListAdapter<>(admin.getId(), null);
        messagesList.setAdapter(adapter);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a message of only spaces counts as empty and is never sent.
                final String text = etMessage.getText().toString().trim();
                if (text.isEmpty()) {
                    etMessage.setError("Empty message");
                    return;
                }
                JsonObject body = new JsonObject();
                body.add("message", new JsonPrimitive(text));
                RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class)
                        .sendChatNotification("Bearer " + prefs.getString("token", null), prefs.getString("email", null), body)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() == 200) {
                                    // Added only after the server accepts it, under a random id
                                    // and the current time, and the list scrolls to it.
                                    adapter.addToStart(new ChatKitMessage(HelpChatFragment.getRandomId(), admin, text, new Date()), true);
                                    // Cleared only on success, so after an error the typed text
                                    // stays in place for another try.
                                    etMessage.setText("");
                                } else {
                                    Toast.makeText(Connect.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Toast.makeText(Connect.this, "Network error", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set to true each time the screen comes to the front.
        prefs.edit().putBoolean("chatactive", true).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set back to false as soon as the screen leaves the front.
        prefs.edit().putBoolean("chatactive", false).apply();
    }
}
