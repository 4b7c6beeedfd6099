/*
 * Shows a menu of request cards and opens a separate activity for each card that is tapped.
 * onCreate inflates the layout, opens the app's private preferences file and looks up the five
 * cards. It decides once, from a preference, whether the manual-punch card is shown. It then
 * attaches a click listener that starts the matching screen. The activity keeps no state of its
 * own beyond these view and preference references.
 */
package com.dralezo.timeaccess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

public class RequestsActivity extends AppCompatActivity {

    MaterialCardView btnPunchRequests,
            btnLeaveRequests,
            btnExpenseRequests,
            btnCreditRequests,
            btnBackDatePunchRequests;

    SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requests);

        // The editor and the reader point at the same named preferences file, whose name comes
        // from a string resource.
        editor = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE).edit();
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), MODE_PRIVATE);

        btnPunchRequests = findViewById(R.id.btnReqManualPunch);
        btnLeaveRequests = findViewById(R.id.btnReqLeave);
        btnExpenseRequests = findViewById(R.id.btnReqExpense);
        btnCreditRequests = findViewById(R.id.btnReqCredit);
        btnBackDatePunchRequests = findViewById(R.id.btnReqBackDate);

        // The default is true, so the manual-punch card is also hidden when "autoApprove" has
        // never been written. It is shown only when the stored value is false.
        if (prefs.getBoolean("autoApprove",true)) {
            btnPunchRequests.setVisibility(View.GONE);
        }


        // Each listener only starts the next activity and leaves this one on the back stack, so
        // pressing back returns to this menu.
        btnPunchRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RequestsActivity.this,ManualPunchActivity.class));
            }
        });

        btnLeaveRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RequestsActivity.this,LeaveApp.class));
            }
        });

        btnExpenseRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RequestsActivity.this, Expenses.class));
            }
        });

        btnCreditRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RequestsActivity.this,CreditRequest.class));
            }
        });

        btnBackDatePunchRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RequestsActivity.this,BackDatePunchActivity.class));
            }
        });
    }
}
