/*
 * Shows the user a swipeable stack of manual punch requests that have no status yet, and sends a
 * decision to the server for each swipe. onCreateView sets up the card stack and shows a one-time
 * instruction dialog until its button stores a "trialTaken" flag. It then fetches all punch
 * requests with the stored token and email, and on a 200 reply keeps those whose status is null,
 * in reverse order. onCardSwiped finds the swiped card in pendingPunch through the stack's top
 * position and posts its id with status 1 or 0. The adapter reads pendingPunch directly, so every
 * change to that list is followed by a notify call.
 */
package com.dralezo.timeaccess;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.squareup.picasso.Picasso;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.content.Context.MODE_PRIVATE;

public class PendingManualPunchFragment extends Fragment implements CardStackListener {

    private static final String TAG = "pendingPunchFragment";
    /**
     * Built in onCreateView and built again just before the fetch; onCardSwiped uses whichever
     * instance was assigned last.
     */
    NetworkController networkController;
    View v;
    private  CardStackLayoutManager manager;
    private CardStackView cardStackView;
    private  CreditAdapter creditAdapter;
    /**
     * Every request decoded from the last successful reply, whatever its status.
     */
    List<PunchRequest> request = new ArrayList<>();
    /**
     * The undecided subset of request, reversed; it is both the adapter's data and the index base
     * onCardSwiped uses to find the swiped request.
     */
    List<PunchRequest> pendingPunch = new ArrayList<>();
    Gson gson = new Gson();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Prefix for each card's selfie image; onBindViewHolder appends the request id.
     */
    private String BASE_URL = RetrofitClientInstance.baseUrl() + "client/get_selfie/";


    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

       v = inflater.inflate(R.layout.pending_punch_fragment,container,false);
        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);
        editor = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE).edit();

        // Passing this fragment as the listener is what routes finished swipes to onCardSwiped.
        manager = new CardStackLayoutManager(getContext(), this);
        manager.setStackFrom(StackFrom.None);
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.95f);
        manager.setSwipeThreshold(0.3f);
        manager.setMaxDegree(20.0f);
        // Horizontal swipes produce Left and Right, the two directions onCardSwiped acts on.
        manager.setDirections(Direction.HORIZONTAL);
        manager.setCanScrollHorizontal(true);
        manager.setCanScrollVertical(true);

        creditAdapter = new CreditAdapter();
        cardStackView = v.findViewById(R.id.card_stack_view);


        // The dialog appears while "trialTaken" is unset; only button2 writes "yes", so closing
        // the dialog any other way shows it again on the next view.
        String prefs_details = prefs.getString("trialTaken", null);
        if (prefs_details == null) {

            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.swipe, null);
            Button btn2 = view1.findViewById(R.id.button2);

            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertDialog.dismiss();
                    editor.putString("trialTaken", "yes");
                    editor.apply();

                }
            });

            alertDialog.setView(view1);
            alertDialog.show();
        }



        networkController = RetrofitClientInstance.getRetrofitInstance().create(NetworkController.class);
        // The token goes in a Bearer header; if none is stored, string concatenation sends the
        // text "Bearer null".
        Call<JsonObject> call = networkController.getPunch( "Bearer " + prefs.getString("token",null),prefs.getString("email",null));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse( Call<JsonObject> call,  Response<JsonObject> response) {


                // Any code other than 200 is only logged, and the stack keeps whatever it showed
                // before.
                if (response.code() == 200){
                    Log.d(TAG, "onResponsse: "+response.body());
                    // The body must hold a "data" array; the loop below decodes each element into
                    // a PunchRequest.
                    JsonArray data = response.body().getAsJsonArray("data");
                    System.out.println(data);
                    Log.d(TAG, "onResponse: "+data);

                    // Both lists are cleared before refilling, so a view made again on the same
                    // fragment does not show the requests twice.
                    request.clear();
                    for (JsonElement e : data) {
                        request.add(gson.fromJson(e, PunchRequest.class));
                    }
                    pendingPunch.clear();
                    for(PunchRequest punchRequest : request){
                        // A null status marks a request that nobody has approved or rejected yet.
                        if(punchRequest.getStatus() == null){
                            pendingPunch.add(punchRequest);
                        }

                    }
                    // Reversing puts the reply's last undecided request on top; for a reply of A,
                    // B, C, card C shows first.
                    Collections.reverse(pendingPunch);
                    // The layout manager and adapter are attached only here, so the stack stays
                    // empty until a 200 reply arrives.
                    cardStackView.setLayoutManager(manager);
                    cardStackView.setAdapter(creditAdapter);
                }
                else{
                    Log.d(TAG, "onResponse: "+ "Unsuccessful" + response.errorBody() + response.code() );
                }
            }

            @Override
            public void onFailure( Call<JsonObject> call,  Throwable t) {

                Log.d(TAG, "onFailure: " + t.getMessage());
                Log.d(TAG, "onFailure: " + t.getStackTrace());
                Log.d(TAG, "onFailure: " + t.getLocalizedMessage());

            }
        });



        return v;
    }

    @Override
    public void onCardDragging( Direction direction,  float ratio) {

    }

    @Override
    public void onCardSwiped( Direction direction) {
        Log.d(TAG, "onCardSwiped: "+ direction);
        if (direction.toString().equals("Right") || direction.toString().equals("Left")) {
            // By the time this callback runs, the top position has already moved past the swiped
            // card, so subtracting one gives its index; after the first swipe the top is 1 and the
            // card is pendingPunch[0].
            int index = manager.getTopPosition() - 1;
            PunchRequest punchRequest = pendingPunch.get(index);
            // Right sends status 1, Left sends status 0
            int status = direction.toString().equals("Right") ? 1 : 0;
            JsonObject approve_reject = new JsonObject();
            approve_reject.add("id", new JsonPrimitive(punchRequest.getId()));
            approve_reject.add("status", new JsonPrimitive(status));
            // The body is {"id": request id, "status": 1 or 0}, sent with the same token and email
            // as the fetch.
            networkController.postPunch("Bearer " + prefs.getString("token", null), prefs.getString("email", null), approve_reject).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse( Call<JsonObject> call,  Response<JsonObject> response) {
                    // The reply may arrive after the user has left the screen.
                    if (getActivity() == null) {
                        return;
                    }
                    if(response.code() == 200) {
                        // Restores touch input to the whole activity window in case
                        // FLAG_NOT_TOUCHABLE is set on it.
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        Toast.makeText(getActivity(), "Response Sent", Toast.LENGTH_SHORT).show();
                        // The swiped card stays in the list: the stack's top position has already
                        // moved past it, so removing it would skip the next card.
                        creditAdapter.notifyDataSetChanged();
                        Log.d(TAG, "onResponse: "+ response );
                        Log.d(TAG, "onResponse: "+ response.body() );


                    }
                    else {
                        Toast.makeText(getActivity(), RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                        // The server saw the answer and refused it: the card stays off the
                        // stack and the next card shows. Only a failed call puts it back.
                    }
                }

                @Override
                public void onFailure( Call<JsonObject> call,  Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), "Could not reach the server", Toast.LENGTH_SHORT).show();
                    // Reinserts the request at the current top position so it becomes the next
                    // visible card; if the top is 1, it goes back in at index 1. A swipe made
                    // before this failure arrives moves the top, and so moves the reinsertion
                    // point too.
                    pendingPunch.add(manager.getTopPosition(), punchRequest);
                    creditAdapter.notifyDataSetChanged();
                }
            });


        }

    }

    @Override
    public void onCardRewound() {

    }

    @Override
    public void onCardCanceled() {

    }

    @Override
    public void onCardAppeared( View view,  int position) {

    }

    @Override
    public void onCardDisappeared( View view,  int position) {

    }
    /**
     * Binds each pendingPunch entry to a punch_request card; position i maps straight to
     * pendingPunch[i].
     */
    class CreditAdapter extends RecyclerView.Adapter<CreditAdapter.VH> {


        @Override
        public VH onCreateViewHolder( ViewGroup viewGroup, int i) {
            return new VH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.punch_request, viewGroup, false));
        }

        public class VH extends RecyclerView.ViewHolder {
            /**
             * The field names don't match their content: amount shows the location, and userDept
             * shows the punch time.
             */
            TextView userName, userCode, amount, userDept;
            ImageView userImage;
            public VH( View itemView) {
                super(itemView);
                userCode = itemView.findViewById(R.id.userCode);
                userName = itemView.findViewById(R.id.userName);
                amount = itemView.findViewById(R.id.amount);
                userImage = itemView.findViewById(R.id.imageView5);
                userDept = itemView.findViewById(R.id.userDept);

            }

        }

        @Override
        public void onBindViewHolder( final VH vh, int i) {

            final PunchRequest punchRequest = pendingPunch.get(i);
            Picasso.with(getContext()).load(BASE_URL+punchRequest.getId()).into(vh.userImage);

            // the last two characters are dropped before reading the value as epoch seconds
            long timestampLong = Long.parseLong(punchRequest.getTimestamp().substring(0,punchRequest.getTimestamp().length()-2));
            // Date takes milliseconds, so the seconds are multiplied by 1000; 10 seconds become
            // 10000 ms. A timestamp shorter than two characters makes substring throw before this
            // line.
            Date d = new Date(timestampLong*1000);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a dd-MM-yyyy");
            // The time is shown in the device's default time zone.
            sdf.setTimeZone(TimeZone.getDefault());
            String dateOfTimestamp = sdf.format(d);
            // Upper-cases the am/pm marker for locales that print it in lower case.
            String dateCorrectFormat = dateOfTimestamp.replace("am","AM").replace("pm","PM");

            vh.userDept.setText(dateCorrectFormat);
            vh.userName.setText(punchRequest.getUserName());
            vh.amount.setText(punchRequest.getLoc());
            // Shows the second hyphen-separated part of the user id, so "a-12-b" displays "12"; an
            // id with no hyphen throws ArrayIndexOutOfBoundsException.
            String userid= (punchRequest.getUserId().split("-"))[1];
            vh.userCode.setText(userid);



        }


        @Override
        public int getItemCount() {

            // Counting from pendingPunch means a card reinserted after a failed post is included
            // in the stack.
            return pendingPunch.size();
        }

    }
}
