/*
 * Runs a scripted FAQ support chat. It fetches question categories from the server, then walks the
 * user through categories, questions, an answer and a "was it resolved" prompt, driven by taps on
 * option buttons. Each bot reply is posted to a ChatKit list after a short delay while a typing
 * spinner shows. A tap clears the shared options list, pushes onto stack and appends the choice to
 * inputs. generateReply then picks the next message from the stack depth and reads the choices
 * back from inputs. A No to the resolved prompt reveals a card that opens a WhatsApp chat with a
 * contact taken from the manifest metadata.
 */
package com.dralezo.timeaccess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;

public class HelpChatFragment extends Fragment {


    private static final String TAG = "MainActivity";

    /**
     * Filled once from the "parent_categories" array of the FAQ response. Menu choice k is
     * resolved by position, as categories.get(k - 1).
     */
    List<QuestionCategoryModel> categories = new ArrayList<>();
    /**
     * Only its size matters: each tap pushes one entry, "#" pops two, and reaching four clears it,
     * so the size is the menu level generateReply answers.
     */
    ArrayList<Integer> stack = new ArrayList<>();
    /**
     * Every choice in tap order: a menu number, 1 for Yes, 0 for No, or HASH for "#".
     * generateReply reads only the last one or two entries.
     */
    ArrayList<Integer> inputs = new ArrayList<>();
    /**
     * Labels of the buttons now shown, read by LocAdapter. It is emptied on every tap and refilled
     * by the next reply.
     */
    ArrayList<String> options = new ArrayList<>();
    /**
     * Marker appended to inputs for a "#" tap. No branch compares against it; it only makes inputs
     * longer than one entry, so the level-0 branch re-shows the categories.
     */
    private static final int HASH = 69;

    NetworkController networkController;
    LocAdapter optsAdapter = new LocAdapter();
    SpinKitView spinKitView;
    MaterialCardView whatsappCard;
    RecyclerView optsRecyclerview;
    SharedPreferences prefs;
    LinearLayout placeHolder;
    ApplicationInfo applicationInfo;
    public HelpChatFragment() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_chat, container, false);
    }

    /**
     * Starts two timelines at once: the greeting one second after creation, and the FAQ request,
     * whose reply posts the menu three seconds after it arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        ((HomeActivity)getActivity()).getSupportActionBar().hide();
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((HomeActivity)getActivity()).setToolbar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(Color.WHITE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        spinKitView = view.findViewById(R.id.spin_kit);
        DoubleBounce wave = new DoubleBounce();
        spinKitView.setIndeterminateDrawable(wave);



        whatsappCard = view.findViewById(R.id.whatsapp);
        // Stays hidden until the No branch of the resolved prompt in generateReply shows it.
        whatsappCard.setVisibility(View.INVISIBLE);

        prefs =  getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        placeHolder = view.findViewById(R.id.placeHolder);

        try {
            // Manifest metadata is read here so the card's click handler can fetch the support
            // contact; on failure applicationInfo stays null.
            applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        whatsappCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contact is split on "_" and its first two parts are joined with no
                // separator, so "ab_cd" gives phone=abcd. The value must contain at least one
                // underscore, or index 1 throws.
                String dealerMeta = applicationInfo.metaData.getString("DEALER_SUPPORT_CONTACT");
                String url = "https://api.whatsapp.com/send?phone=" + dealerMeta.split("_")[0]+dealerMeta.split("_")[1]+"&text=I%20need%20support%20&source=&data=";
                PackageManager pm = getActivity().getPackageManager();
                try {
                    // throws when WhatsApp is not installed
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    // The URL goes out as a generic view intent, so the system chooses the
                    // handler; the check above only tests that the package exists.
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browse);
                }catch (PackageManager.NameNotFoundException e){
                    Toast.makeText(getActivity(), "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        spinKitView.setVisibility(View.INVISIBLE);
        // The progress bar shows until the greeting runnable replaces it with the typing spinner.
        mProgressBar = view.findViewById(R.id.progressBar);
        mMessageRecyclerView = view.findViewById(R.id.messageRecyclerView);
        optsRecyclerview = view.findViewById(R.id.recyclerView);

        LinearLayoutManager hlm = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        optsRecyclerview.setLayoutManager(hlm);
        optsRecyclerview.setAdapter(optsAdapter);

        // The bot has id "0" and the human id "1"; the adapter's sender id below decides which
        // side each message is drawn on.
        bot = new Author("0", "FAQ Assistant","drawable/bot",true);
        human = new Author("1", "Jordan", "drawable/bot",true);


        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload) {
                // The avatar string is looked up as a drawable resource name in this package, so
                // "drawable/bot" carries its own type prefix.
                imageView.setImageResource(getResources().getIdentifier(url, "drawable", "com.dralezo.timeaccess"));
            }
        };
        // Messages whose author id equals "1" are laid out as outgoing, so every bot message (id
        // "0") appears as incoming.
        adapter = new MessagesListAdapter<>("1", imageLoader);
        mMessageRecyclerView.setAdapter(adapter);

        String initialReply = "Hello User, Let's get straight to fixing your issues.";

        // The typing indicator appears together with the greeting after 1 s, and stays until the
        // category menu, or the message that it could not be loaded, is posted.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                spinKitView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, initialReply, new Date());
                // With scroll set to true, the message goes to the newest end of the list and the
                // view scrolls to it.
                adapter.addToStart(msg, true);
                adapter.notifyDataSetChanged();

            }
        }, 1000);

        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);


        // Token and email come from prefs; a missing token is concatenated as the text "null"
        // after "Bearer ".
        networkController.getFAQ("Bearer "+prefs.getString("token",null),prefs.getString("email",null)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                Log.d(TAG, "onResponse: shifts"+response.code());
                // Only 200 fills the menu. Any other code is routed to showError with text built
                // from the response.
                if (response.code() == 200){
                    Log.d(TAG, "onResponse: "+String.valueOf(response.body()));
                    JsonArray faq = response.body().getAsJsonArray("parent_categories");
                    Gson gson = new Gson();
                    for (JsonElement json: faq) {
                        // Gson maps each array element to a QuestionCategoryModel, appended in
                        // server order, which fixes the menu numbering.
                        QuestionCategoryModel question = gson.fromJson(json,QuestionCategoryModel.class);
                        categories.add(question);
                    }
                    showCategories(3000);
                }
                else {
                    showError(RetrofitClientInstance.errorMessage(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showError("Could not reach the server");
            }
        });

    }

    /**
     * The text shows each category's own id, while the buttons are labelled by position 1..n and a
     * tap is resolved by position. For example, three categories give buttons "1", "2", "3".
     */
    private void showCategories(long delay){
        String initialReply = "Please select the type of issue you are facing\n";
        for (int i = 0;i <categories.size();i++){
            initialReply += categories.get(i).getCategoryId() + ". " +categories.get(i).getCategoryName()+"\n";
        }
        String finalInitialReply = initialReply;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                spinKitView.setVisibility(View.INVISIBLE);
                ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, finalInitialReply, new Date());
                adapter.addToStart(msg, true);
                adapter.notifyDataSetChanged();

                // Cleared before refilling, so a re-shown menu never appends to leftover buttons.
                options.clear();

                for (int i =0;i<categories.size();i++){
                    options.add(String.valueOf(i + 1));
                }

                optsAdapter.notifyDataSetChanged();

            }
        }, delay);
    }

    /**
     * Posts message instead of the category menu, with the menu's delay, and stops the typing
     * indicator; no buttons are offered.
     */
    private void showError(String message){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                spinKitView.setVisibility(View.INVISIBLE);
                ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, message, new Date());
                adapter.addToStart(msg, true);
                adapter.notifyDataSetChanged();
            }
        }, 3000);
    }

    // The stack depth is the current menu level: category, question, answer, follow-up.
    private void generateReply(){
        Log.d(TAG, "generateReply: "+stack.size());
        // Level 0 comes either after "#", where inputs holds the category and HASH, or after the
        // thank-you Yes/No, where the reset left a single input.
        if (stack.size() == 0){

            int temp = inputs.get(inputs.size()-1);
            // For example, inputs [1] (Yes) re-shows the menu after 1 s, while [0] (No) posts a
            // closing message after 2 s and offers no buttons.
            if (inputs.size() == 1) {

                if (temp == 1) {
                    showCategories(1000);
                }
                else{
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spinKitView.setVisibility(View.INVISIBLE);
                            String finalMsg = "Always happy to help.";
                            ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, finalMsg, new Date());
                            adapter.addToStart(msg, true);
                            adapter.notifyDataSetChanged();

                        }
                    }, 2000);

                }
            }
            else{
                // After "#", for example inputs [2, 69], the category menu is posted again.
                showCategories(1000);
            }
        }
        else if (stack.size() == 1) {
            // Level 1: the last input is category number k. The buttons become "#" followed by
            // 1..m for that category's m questions.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinKitView.setVisibility(View.INVISIBLE);
                    int temp = inputs.get(inputs.size()-1);
                    QuestionCategoryModel currCat = categories.get(temp-1);
                    options.add("#");
                    String questions = "";

                    for (int i= 0;i<currCat.getQuestions().size();i++){
                        options.add(String.valueOf(i+1));
                        questions += currCat.getQuestions().get(i).getQuestionId() + ". "+ currCat.getQuestions().get(i).getQuestion()+"\n";
                    }
                    String finalMsg = questions;
                    finalMsg += "\n #. Previous Menu";
                    optsAdapter.notifyDataSetChanged();
                    ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, finalMsg, new Date());
                    adapter.addToStart(msg, true);
                    adapter.notifyDataSetChanged();

                }
            }, 2000);
        }
        else if (stack.size() == 2){


            // For example, inputs [..., 2, 3] resolve to categories.get(1).getQuestions().get(2);
            // both lookups run now, before the delay.
            int level1 = inputs.get(inputs.size() - 2);
            QuestionCategoryModel currCat = categories.get(level1 - 1);
            List<QuestionsModel> questions = currCat.getQuestions();
            int level2 = inputs.get(inputs.size() - 1);
            QuestionsModel question = questions.get(level2 - 1);

            // This runnable and the next share a 2 s delay. Posted in this order on the main
            // looper, the answer appears before the resolved prompt and its Yes/No buttons.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinKitView.setVisibility(View.INVISIBLE);
                    ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, question.getAnswer(), new Date());
                    adapter.addToStart(msg, true);
                    adapter.notifyDataSetChanged();

                }
            }, 2000);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    options.add("Yes");
                    options.add("No");
                    optsAdapter.notifyDataSetChanged();
                    String finalMsg = "Was your issue resolved?";
                    ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, finalMsg, new Date());
                    adapter.addToStart(msg, true);
                    adapter.notifyDataSetChanged();

                }
            }, 2000);

        }
        else if (stack.size() == 3){
            String finalMsg ;
            // Level 3: the last input is 1 for Yes or 0 for No on the resolved prompt.
            int level3 = inputs.get(inputs.size() -1) ;
            if (level3 == 1){
                finalMsg = "ThankYou for using TimeAccess\nHave any other issues?";
            }
            else {
                finalMsg = "I am sorry to hear that, please contact our customer support executive directly via WhatsApp";
            }

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The branch is chosen by the message text: only the No message contains
                    // "WhatsApp". So Yes offers another Yes/No, while No shows the support card
                    // and leaves no buttons.
                    if(!finalMsg.contains("WhatsApp")){
                        options.add("Yes");
                        options.add("No");
                        optsAdapter.notifyDataSetChanged();
                    }
                    else {
                        whatsappCard.setVisibility(View.VISIBLE);
                    }

                    spinKitView.setVisibility(View.INVISIBLE);
                    ChatKitMessage msg = new ChatKitMessage(getRandomId(), bot, finalMsg, new Date());
                    adapter.addToStart(msg, true);
                    adapter.notifyDataSetChanged();

                }
            }, 2000);



        }

    }

    private MessagesList mMessageRecyclerView;
    MessagesListAdapter<ChatKitMessage> adapter;
    private ProgressBar mProgressBar;

    Author human;
    Author bot ;
    /**
     * Holds "0", the bot's id, not the adapter's sender id "1".
     */
    protected final String senderId = "0";

    /**
     * Renders options as a horizontal row of tappable cards; each tap records the choice and asks
     * generateReply for the next message.
     */
    class LocAdapter extends RecyclerView.Adapter<LocAdapter.VH> {
        @Override
        public LocAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LocAdapter.VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.opts_listitem, parent, false));
        }

        @Override
        public void onBindViewHolder(LocAdapter.VH holder, int position) {

            final String option = options.get(position);

            holder.tvLoc.setText(String.valueOf(option));
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The spinner shows and the buttons vanish until the reply refills options, so
                    // a choice cannot be tapped twice.
                    spinKitView.setVisibility(View.VISIBLE);
                    options.clear();
                    notifyDataSetChanged();

                    // The push comes before the reset check, so the fourth tap (the answer to
                    // "Have any other issues?") clears both lists and then records only the new
                    // Yes/No, leaving inputs with one entry at level 0.
                    stack.add(1);

                    if(stack.size() == 4){
                        stack.clear();
                        inputs.clear();
                    }



                    switch (option){
                        case "Yes":
                            inputs.add(1);
                            break;

                        case "No":
                            inputs.add(0);

                            break;

                        case "#":

                            // "#" is only offered at level 1, so the push above takes the stack to
                            // two and these pops bring it back to zero.
                            stack.remove(stack.size()-1);
                            stack.remove(stack.size()-1);
                            inputs.add(HASH);
                            break;
                        default:
                            // Any other label is a menu number starting at 1, parsed as the
                            // 1-based position in categories or questions.
                            inputs.add(Integer.parseInt(option));

                    }

                    generateReply();


                }
            });


        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        public class VH extends RecyclerView.ViewHolder {
            TextView tvLoc;
            MaterialCardView cardView;

            public VH(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.card);
                tvLoc = itemView.findViewById(R.id.tvDepName);

            }
        }
    }

    /**
     * Uses the low 64 bits of a random UUID as a signed decimal string, which may start with "-".
     */
    static String getRandomId() {
        return Long.toString(UUID.randomUUID().getLeastSignificantBits());
    }
}
