package com.velbelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * An Activity Class represents Screen to get user's Choice(Dine in OR PickUp).
 */
public class OrderTypeScreen extends AppCompatActivity {
    /**
     * A public static variable to maintain the current order_type choice type of a user.
     */
    public static String Order_Type = "PICK UP";
    /**
     * The current order type as a code: "1" for dine in, "0" for pick up.
     */
    public static String Order_Type_var = "0";
    /**
     * A Button object represents dine-in-button.
     */
    Button mDineIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_type);
        ((TextView) findViewById(R.id.titleText)).setText(R.string.order_type);
        ImageButton btnBack = (ImageButton) findViewById(R.id.tbLeftButton);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mDineIn = (Button) findViewById(R.id.dine_in);
        // Dine in is offered unless the merchant flag is exactly 0; any other value shows the
        // button.
        if (MerchantDetails.isDineIn == 0) {
            mDineIn.setVisibility(View.GONE);
        } else {
            mDineIn.setVisibility(View.VISIBLE);
        }

        // Reset each time this screen is created.
        CheckOutScreen.mImOnWay = false;
    }

    /**
     * A view onClick-abstraction method.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.dine_in:
                // The label and its code are always set together, and the next screen reads both
                // from these statics.
                Order_Type = "DINE IN";
                Order_Type_var = "1";
                switchNextScreen();
                break;
            case R.id.pick_up:
                Order_Type = "PICK UP";
                Order_Type_var = "0";
                switchNextScreen();
                break;
            default:
                break;
        }
    }

    /**
     * A method to switch to OrderDetailScreen Activity.
     */
    private void switchNextScreen() {
        // No extras are passed; the choice travels only in the static fields.
        Intent i = new Intent(OrderTypeScreen.this, OrderDetailScreen.class);
        startActivity(i);
    }
}
