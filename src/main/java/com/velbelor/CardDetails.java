/*
 * Shows one payment card in a form, either empty for adding a card or filled from the server for
 * an existing card, and sends edits and deletions through HttpServiceElane. The caller picks the
 * mode with the view_card argument: newone leaves every field editable, and any other value reads
 * id and last_digit and requests the card's details. Every server reply arrives in
 * onCompleteHttpResponse, which branches on the request URL and then fills the form, pops the
 * fragment or locks the fields. mMonth, mYear, mSpinPos and setCardDefault are shared between the
 * spinner listeners, the server reply and the save path, and validateCard checks them before
 * editCard sends them. onCreateView must have bound the views before onViewCreated configures
 * them, and httpService exists only once onViewCreated has run.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.DateDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardDetails extends Fragment implements HttpResponseCallback {

    /**
     * Root of the inflated card_details layout; every view below is looked up inside it.
     */
    ViewGroup mView;

    private RelativeLayout dateLayout, secCodeLayout, setAsDefault;
    private EditText cardNameEdt, cardNumberEdt, cardPassEdt, cardSecEdt;
    private Spinner spinner, spinnerMonth, spinnerYear;
    private TextView cardExpMonth, cardExpYear;
    ImageButton card_back_btn, edtButton;
    Button delButton;
    private HttpServiceElane httpService;
    /**
     * Fields of a loaded card in reply order: 0 id, 1 consumer_id, 2 card_type, 3 card_name, 4
     * card_number, 5 expiry month, 6 expiry year, 7 an empty security code, 8 set_default_card. It
     * stays null until the details reply arrives.
     */
    ArrayList<String> arrayCardDetail;
    /**
     * True while a saved card is shown read-only, so a click on the right toolbar button switches
     * to editing and clears it. A click while false validates and saves instead, and a successful
     * edit reply sets it back to true.
     */
    boolean editflag = false;
    /**
     * 1 when the card is to be the default, 0 otherwise; the default row toggles it, the details
     * reply loads it, and the save sends it as set_default_card.
     */
    int setCardDefault = 0;
    /**
     * Set default Card
     */
    private ImageView mCheckMark;
    String view_mode;
    /**
     * Server id of the card; it stays empty for a new card, so a save in newone mode sends id as
     * an empty string.
     */
    String id = "";
    DateDialogFragment frag;
    /**
     * Expiry month and year read by validateCard and the save request. Spinner and server values
     * count months from 1, with 0 left by a hint entry; onCreateView seeds mMonth from
     * Calendar.MONTH, which counts January as 0.
     */
    int mMonth = 0;
    int mYear = 0;
    /**
     * Last selected position in the card type list, kept on the fragment so onCreateView can
     * restore it when the view is rebuilt.
     */
    int mSpinPos = 0;
    /**
     * Text passed in as last_digit and shown in the number field while a saved card is viewed.
     */
    String last_digits;
    Calendar now;

    // confirmation
    private String validateCard() {
        // Returns SUCCESS or the message of the first failing check, in this order: card type,
        // name, number and security code present, then number length 14 to 16, code at most 8
        // characters, then expiry not before the current month. Example: with Calendar.MONTH at 5,
        // which is June, and mYear equal to the current year, mMonth 5 fails since 5 < 5 + 1,
        // while mMonth 6 passes. An mYear of 0 left by the hint entry fails the year check.
        String MSG = "SUCCESS";
        if (spinner.getSelectedItem().toString().length() == 0 || spinner.getSelectedItem().toString().equals("")) {
            MSG = "Please enter card type.";
        } else if (cardNameEdt.getText().length() == 0 || cardNameEdt.getText().equals("")) {
            MSG = "Please enter the name on the card.";
        } else if (cardNumberEdt.getText().length() == 0 || cardNumberEdt.getText().equals("")) {
            MSG = "Please enter card Number.";
        } else if ((cardSecEdt.getText().length() == 0) || cardSecEdt.getText().equals("")) {
            MSG = "Please enter security code.";
        } else if (cardNumberEdt.getText().length() < 14 || cardNumberEdt.getText().length() > 16) {
            MSG = "Card number should be 14 to 16 digits";
        } else if (cardSecEdt.getText().length() > 8) {
            MSG = "Security Number should be maximum 8 digit.";
        } else if (mYear < Calendar.getInstance().get(Calendar.YEAR)) {
            MSG = "Invalid Expiration Date.";
        } else if (mYear <= Calendar.getInstance().get(Calendar.YEAR) && mMonth < Calendar.getInstance().get(Calendar.MONTH) + 1) {
            MSG = "Invalid Expiration Date.";
        }
        return MSG;
    }

    /**
     * Inflates the form, binds every view to its field and installs the click and selection
     * listeners; it builds the spinner lists but sets no mode, which onViewCreated does from the
     * arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (ViewGroup) inflater.inflate(R.layout.card_details, container, false);

        TextView title = (TextView) mView.findViewById(R.id.titleText);
        title.setText(R.string.card_detail_title);

        cardNameEdt = (EditText) mView.findViewById(R.id.card_detail_name);
        cardNumberEdt = (EditText) mView.findViewById(R.id.card_detail_number);

        cardExpMonth = (TextView) mView.findViewById(R.id.card_date_month);
        cardExpYear = (TextView) mView.findViewById(R.id.card_date_year);

        cardPassEdt = (EditText) mView.findViewById(R.id.card_detail_pass);
        cardSecEdt = (EditText) mView.findViewById(R.id.card_detail_sec_code);
        mCheckMark = (ImageView) mView.findViewById(R.id.check_mark);
        // The security code accepts digits only and is masked as it is typed.
        cardSecEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardSecEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        dateLayout = (RelativeLayout) mView.findViewById(R.id.card_detail_date_layout);
        secCodeLayout = (RelativeLayout) mView.findViewById(R.id.card_detail_sec_layout);
        setAsDefault = (RelativeLayout) mView.findViewById(R.id.card_detail_set_default_layout);

        delButton = (Button) mView.findViewById(R.id.card_detail_delete);
        // Deleting asks for confirmation first; only the positive button sends deleteCard for the
        // current id, and the reply is handled by the users/deleteCard branch of
        // onCompleteHttpResponse.
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.warning));
                builder.setMessage(getResources().getString(R.string.delCardWarningMsg));

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        httpService.deleteCard(id, CardDetails.this);
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();


            }
        });

        // Each tap flips setCardDefault between 0 and 1 and shows the check mark only while it is
        // 1.
        setAsDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setCardDefault == 1) {
                    setCardDefault = 0;
                    mCheckMark.setVisibility(View.INVISIBLE);
                } else {
                    setCardDefault = 1;
                    mCheckMark.setVisibility(View.VISIBLE);
                }
            }
        });

        card_back_btn = (ImageButton) mView.findViewById(R.id.tbLeftButton);
        card_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        card_back_btn.setVisibility(View.VISIBLE);

        edtButton = (ImageButton) mView.findViewById(R.id.tbRightButton);
        edtButton.setVisibility(View.VISIBLE);
        edtButton.setImageResource(R.mipmap.edit);
        // One button serves both to enter edit mode and to save, chosen by editflag.
        edtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (editflag) { // convert to edit

                    edtButton.setImageResource(R.mipmap.check);
                    dateLayout.setBackgroundResource(R.drawable.settingmidbox);
                    secCodeLayout.setVisibility(View.VISIBLE);
                    setAsDefault.setVisibility(View.VISIBLE);
                    delButton.setVisibility(View.VISIBLE);

                    spinner.setEnabled(true);
                    cardPassEdt.setVisibility(View.INVISIBLE);
                    cardNameEdt.setEnabled(true);
                    cardNumberEdt.setEnabled(true);

                    spinnerMonth.setEnabled(true);
                    spinnerYear.setEnabled(true);

                    cardSecEdt.setEnabled(true);

                    editflag = false;

                    // Puts the stored full number from index 4 of arrayCardDetail back into the
                    // number field, masked. Splitting at length - 4 and joining again gives the
                    // same string. A number under 4 characters, or a null arrayCardDetail before
                    // the details reply, throws here; the exception is only printed and the field
                    // keeps its text.
                    try {
                        String cardNo = arrayCardDetail.get(4);
                        String seccardNo = cardNo.substring(0, cardNo.length() - 4);
                        String lastDigit = cardNo.substring(cardNo.length() - 4, cardNo.length());
                        cardNumberEdt.setText(seccardNo + lastDigit);
                        cardNumberEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {  // save

                    String MSG = validateCard();
                    Log.d("CardDetails", "validate -> " + MSG);
                    // The edit goes out only when validation passes; otherwise the message is
                    // toasted and nothing is sent.
                    if (MSG.equalsIgnoreCase("SUCCESS")) {


                        HashMap<String, String> params = new HashMap<>();
                        params.put("id", id);
                        params.put("card_type", spinner.getSelectedItem().toString());
                        params.put("card_name", cardNameEdt.getText().toString());
                        params.put("card_number", cardNumberEdt.getText().toString());
                        // Month and year go out as plain decimal strings without zero padding,
                        // e.g. 3 for March.
                        params.put("card_expiry_month", "" + mMonth);
                        params.put("card_expiry_year", "" + mYear);

                        params.put("card_security_code", cardSecEdt.getText().toString());
                        params.put("set_default_card", String.valueOf(setCardDefault));
                        // The reply is handled by the users/editCard branch of
                        // onCompleteHttpResponse.
                        httpService.editCard(params, CardDetails.this);
                    } else {
                        Toast.makeText(getActivity(), MSG, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // The current year must be in mYear before the year list below is built, because that list
        // starts from it.
        mYear = Calendar.getInstance().get(Calendar.YEAR);
        mMonth = Calendar.getInstance().get(Calendar.MONTH);

        /**
         * Card Type Spinner
         */
        spinner = (Spinner) mView.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.card_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new CardTypeSelectedListener());
        // Restores the last chosen card type, which is position 0 on first creation.
        spinner.setSelection(mSpinPos);

        /**
         * Exp Month & Year Spinner
         */
        spinnerMonth = (Spinner) mView.findViewById(R.id.spinnerMonth);
        spinnerYear = (Spinner) mView.findViewById(R.id.spinnerYear);

        List<String> listMonth = new ArrayList<String>();
        List<String> listYear = new ArrayList<String>();

        // Index 0 of each list is a hint text, so month j sits at index j; choosing a hint makes
        // ExpirySelectedListener store 0.
        listMonth.add(getResources().getString(R.string.card_exp_hint3));
        listYear.add(getResources().getString(R.string.card_exp_hint4));

        for (int j = 1; j <= 12; j++) {
            listMonth.add(Integer.toString(j));
        }
        // Years run from the current year through ten years later, eleven entries after the hint.
        for (int k = mYear; k <= mYear + 10; k++) {
            listYear.add(Integer.toString(k));
        }

        ArrayAdapter<String> adapterM = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, listMonth);
        ArrayAdapter<String> adapterY = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, listYear);

        adapterM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterY.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerMonth.setAdapter(adapterM);
        spinnerYear.setAdapter(adapterY);

        // The tags let a single listener class tell the month spinner from the year spinner.
        spinnerMonth.setTag("Month");
        spinnerMonth.setOnItemSelectedListener(new ExpirySelectedListener());
        spinnerYear.setTag("Year");
        spinnerYear.setOnItemSelectedListener(new ExpirySelectedListener());

        return mView;
    }


    /**
     * Requires an arguments Bundle with view_card, and also with id and last_digit for an existing
     * card. newone enables every field for entry. Any other mode shows the card read-only, shrinks
     * the form and calls getCardDetails, whose reply fills the fields later.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        view_mode = args.getString("view_card");
        now = Calendar.getInstance();

        Log.e("view_mode", "" + view_mode);

        httpService = new HttpServiceElane(getActivity());

        if (view_mode.equals("newone")) {

            Log.d("CardDetails", "-> newOne");
            // A new card starts in edit state with editflag false, so the first tap on the check
            // button validates and saves.
            edtButton.setImageResource(R.mipmap.check);

            spinner.setEnabled(true);
            cardNameEdt.setEnabled(true);
            cardPassEdt.setVisibility(View.INVISIBLE);
            cardNumberEdt.setEnabled(true);
            cardNumberEdt.setHint(R.string.qqqqqq);
            spinnerMonth.setEnabled(true);
            spinnerYear.setEnabled(true);
            cardSecEdt.setEnabled(true);


        } else {
            id = args.getString("id");

            last_digits = args.getString("last_digit");

            // The edit button is hidden in this mode, and editflag marks the form as read-only.
            edtButton.setVisibility(View.GONE);
            editflag = true;

            dateLayout.setBackgroundResource(R.drawable.settingbotbox); // switch to small
            secCodeLayout.setVisibility(View.INVISIBLE);
            // used to hide set as default option
            setAsDefault.setVisibility(View.INVISIBLE);
            delButton.setVisibility(View.VISIBLE);

            httpService.getCardDetails(id, this);
        }

    }

    /**
     * Dispatches on a substring of the request URL. Each branch parses the JSON reply and acts
     * only when replyCode is success; any other code does nothing, and a JSONException is only
     * printed. A null response is ignored.
     */
    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        if (response != null) {

            if (requestUrl.contains("users/deleteCard")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("replyCode");
                    String reply = jsonObject.getString("replyMsg");
                    // Compared case-sensitively here, while the details branch ignores case.
                    if (message.equals("success")) {
                        Toast.makeText(getActivity(), reply, Toast.LENGTH_SHORT).show();
                        FragmentManager fm = getFragmentManager();
                        fm.popBackStack();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            /**
             * Card Details
             */
            if (requestUrl.contains("users/card_detail")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("replyCode").equalsIgnoreCase("success")) {

                        arrayCardDetail = new ArrayList<>();
                        JSONObject cardObject = jsonObject.getJSONObject("cardInformation");

                        arrayCardDetail.add(cardObject.getString("id"));
                        arrayCardDetail.add(cardObject.getString("consumer_id"));
                        arrayCardDetail.add(cardObject.getString("card_type"));
                        arrayCardDetail.add(cardObject.getString("card_name"));
                        arrayCardDetail.add(cardObject.getString("card_number"));

                        arrayCardDetail.add(cardObject.getString("card_expiry_month"));
                        arrayCardDetail.add(cardObject.getString("card_expiry_year"));
                        try {
                            // Expiry values are parsed to ints for validation; a non-numeric value
                            // is printed and the earlier mMonth and mYear stay.
                            mMonth = Integer.parseInt(cardObject.getString("card_expiry_month"));
                            mYear = Integer.parseInt(cardObject.getString("card_expiry_year"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The security code is not kept after authorisation: the field stays empty
                        // and an edit asks for it again.
                        arrayCardDetail.add("");
                        arrayCardDetail.add(cardObject.getString("set_default_card"));
                        // setCardDefault takes the server's integer, and 0 hides the check mark
                        // below.
                        setCardDefault = Integer.parseInt(cardObject.getString("set_default_card"));

                        // card number and security code are kept out of the log
                        Log.d("CardDetails", "card details received: " + arrayCardDetail.size() + " fields");
                        if (arrayCardDetail != null) {
                            Log.e("###", "card type: " + arrayCardDetail.get(2));

                            // Maps the card type text to positions 0, 1 and 2 of the card type
                            // list by substring; any other text leaves the current selection.
                            if (arrayCardDetail.get(2).contains("Diner's Club")) {
                                spinner.setSelection(0);
                            } else if (arrayCardDetail.get(2).contains("MasterCard")) {
                                spinner.setSelection(1);
                            } else if (arrayCardDetail.get(2).contains("Visa")) {
                                spinner.setSelection(2);
                            }

                            cardNameEdt.setText(arrayCardDetail.get(3));

                            cardPassEdt.setVisibility(View.VISIBLE);

                            // The number field shows last_digit from the arguments rather than the
                            // stored number, which returns only when editing starts.
                            cardNumberEdt.setText(last_digits);
                            cardPassEdt.setText("000000000000");
                            Log.d("CardDetails", "EditText cleared");

                            // Set as Default
                            if (setCardDefault == 0) {
                                mCheckMark.setVisibility(View.INVISIBLE);
                            } else {
                                mCheckMark.setVisibility(View.VISIBLE);
                            }

                            // The saved expiry is shown as plain text in place of the month and
                            // year spinners.
                            cardExpMonth.setText(arrayCardDetail.get(5));
                            cardExpYear.setText(arrayCardDetail.get(6));

                            cardExpMonth.setVisibility(View.VISIBLE);
                            cardExpYear.setVisibility(View.VISIBLE);

                            spinnerMonth.setVisibility(View.GONE);
                            spinnerYear.setVisibility(View.GONE);

                            cardSecEdt.setText(arrayCardDetail.get(7));

                            try {
                                mMonth = Integer.parseInt(arrayCardDetail.get(5));
                                mYear = Integer.parseInt(arrayCardDetail.get(6));
                            } catch (Exception e) {
                                Log.e("CardDetails", "" + e.getMessage());
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Edit Card Details
             */
            if (requestUrl.contains("users/editCard")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String message = jsonObject.getString("replyCode");
                    String reply = jsonObject.getString("replyMsg");
                    // On success the fields are locked, editflag is set back to true and the
                    // fragment is popped off the back stack.
                    if (message.equals("success")) {
                        Toast.makeText(getActivity(), reply, Toast.LENGTH_SHORT).show();
                        edtButton.setImageResource(R.mipmap.edit);
                        delButton.setVisibility(View.INVISIBLE);

                        spinner.setEnabled(false);
                        cardNameEdt.setEnabled(false);
                        cardNumberEdt.setEnabled(false);

                        cardExpMonth.setEnabled(false);
                        cardExpYear.setEnabled(false);

                        editflag = true;
                        getFragmentManager().popBackStack();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Declares one callback that receives a year, a month and a day.
     */
    public interface DateDialogFragmentListener {
        void updateChangedDate(int year, int month, int day);
    }

    /**
     * Shared by both expiry spinners; the tag set in onCreateView decides whether a selection
     * writes mMonth or mYear.
     */
    private class ExpirySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            if (adapter.getTag().equals("Month")) {
                try {
                    // Example: position 3 of the month list holds "3", so mMonth becomes 3; the
                    // hint at position 0 is not a number and yields 0.
                    mMonth = Integer.parseInt("" + adapter.getItemAtPosition(pos));
                } catch (NumberFormatException e) {
                    mMonth = 0;
                }
            } else {
                try {
                    mYear = Integer.parseInt("" + adapter.getItemAtPosition(pos));
                } catch (NumberFormatException e) {
                    mYear = 0;
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private class CardTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            // Only records the position; the card type sent on save is read from the spinner
            // itself.
            mSpinPos = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
