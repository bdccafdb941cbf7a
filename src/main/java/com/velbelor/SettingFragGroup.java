/*
 * Hosts one page chosen by the launching intent's "key" extra: "LINK_FRAG", in any letter case,
 * shows LinkedAccountFrag, and any other value or no extra shows PaymentFrag. Both go through the
 * inherited navigateTo.
 */
package com.velbelor;

import android.os.Bundle;

public class SettingFragGroup extends MyElaneMainFrag {

    String pageKey ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // With no extras the bundle is null, the catch leaves pageKey empty, and payment opens.
        try {
            if(bundle.get("key")!=null) {
                pageKey = bundle.getString("key");
            }
        }catch (Exception e){}



        if(pageKey.equalsIgnoreCase("LINK_FRAG")){
            LinkedAccountFrag mLinkFrag= new LinkedAccountFrag();
            navigateTo(mLinkFrag);
        }
        else{
            PaymentFrag mPaymentFrag= new PaymentFrag();
            navigateTo(mPaymentFrag);
        }


    }




}
