/*
 * Lets the member write or edit a coin chat post, with a text body, a coin amount and up to five
 * images. onCreateView builds the form and, if the device is online, starts HttpInfo, which
 * fetches the stored talk for the member's sno and uuid and fills the text, the spinner and the
 * five image slots. Each slot is described by a pair of fields: talk_imageN holds the value sent
 * on submit ("" means no image), and flagPrePhotoN records whether the slot is filled. Picking or
 * removing an image goes through selectImage and onActivityResult, where the slot number doubles
 * as the request code. The submit button runs saveProcess, which checks the text length and then
 * starts HttpWrite; on success HttpWrite swaps the main fragment and finishes the activity.
 */
package kr.solderia.app.fragm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.activi.Photo2Manager;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;
import kr.solderia.app.tool.YourObjectSpinner2Adapter;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkCoin2Fr extends Fragment {

    /**
     * Set to the hosting activity on every onCreateView. The dialogs, the Photo2Manager intents,
     * the server-URL lookups and both tasks all read it, so none of them can run before the view
     * has been created.
     */
    public static Context context;

    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and onPostExecute
     * dismisses it. onDestroy dismisses it and sets it to null.
     */
    private AppProgress2Dialog progressDialog;
    private EditText txtContents;

    /**
     * The five thumbnail views, indexed 1 to 5 in the same order as the talk_image fields, the
     * flags and the request codes.
     */
    private ImageView user_photo, user_photo2, user_photo3, user_photo4, user_photo5;

    /**
     * content and coin are captured by saveProcess just before HttpWrite sends them. message holds
     * the server's text from the last write reply.
     */
    private String talk_image, talk_image2, talk_image3, talk_image4, talk_image5, content, message, coin;

    /**
     * Shared by both tasks and set only when the response parses; HttpWrite first resets it to 0.
     * Any value other than 0 is treated as success by HttpWrite, but only 1 counts for HttpInfo.
     */
    private int success;

    private Spinner spinnerCoin;

    /**
     * Last parsed server reply from whichever task ran most recently. It is written in
     * doInBackground and read in onPostExecute; null means the request produced no JSON.
     */
    private JSONObject json;

    private Button btnSubmit;

    private ProgressDialog ringProgressDialog;

    /**
     * True when the matching slot holds an image. selectImage reads the flag to choose between
     * offering a remove option and opening the picker straight away.
     */
    private boolean flagPrePhoto, flagPrePhoto2, flagPrePhoto3, flagPrePhoto4, flagPrePhoto5;

    private int count = 0;

    public TalkCoin2Fr() {

    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Dismissing here means a task that is still running does not leave its dialog on screen after
     * the fragment is gone.
     */
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        App2Log.i("onCreateView");
        // The root view is returned at the end of this method. The views found below are kept in
        // fields so the tasks and the result handler can update them later.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.talk_consul_fr, container, false);
        context = getActivity();

        // The slots start empty on every view creation. If HttpInfo never runs or never succeeds,
        // submitting sends "" for all five images.
        talk_image = "";
        talk_image2 = "";
        talk_image3 = "";
        talk_image4 = "";
        talk_image5 = "";

        flagPrePhoto = false;
        flagPrePhoto2 = false;
        flagPrePhoto3 = false;
        flagPrePhoto4 = false;
        flagPrePhoto5 = false;
        txtContents = (EditText) rootView.findViewById(R.id.txt_contents);

        user_photo = (ImageView) rootView.findViewById(R.id.user_photo);
        user_photo2 = (ImageView) rootView.findViewById(R.id.user_photo2);
        user_photo3 = (ImageView) rootView.findViewById(R.id.user_photo3);
        user_photo4 = (ImageView) rootView.findViewById(R.id.user_photo4);
        user_photo5 = (ImageView) rootView.findViewById(R.id.user_photo5);
        btnSubmit = (Button) rootView.findViewById(R.id.bt_submit);

        // Validation and the network call are both deferred to saveProcess. Nothing here blocks
        // repeated taps while a write is still in flight.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProcess();
            }
        });

        // Coin choices run 1 to 10 in steps of 1, then 15 to 30 in steps of 5, then 40 to 100 in
        // steps of 10, which is 21 entries in all. saveProcess turns the selected entry into the
        // coin string.
        YourObjectSpinner2Adapter adapter = new YourObjectSpinner2Adapter(getActivity());

        adapter.addItems("1");
        adapter.addItems("2");
        adapter.addItems("3");
        adapter.addItems("4");
        adapter.addItems("5");
        adapter.addItems("6");
        adapter.addItems("7");
        adapter.addItems("8");
        adapter.addItems("9");
        adapter.addItems("10");

        adapter.addItems("15");
        adapter.addItems("20");
        adapter.addItems("25");
        adapter.addItems("30");

        adapter.addItems("40");
        adapter.addItems("50");
        adapter.addItems("60");
        adapter.addItems("70");
        adapter.addItems("80");
        adapter.addItems("90");
        adapter.addItems("100");

        spinnerCoin = (Spinner) rootView.findViewById(R.id.spn_age);
        spinnerCoin.setAdapter(adapter);

        ImageButton btnEdit = (ImageButton) rootView.findViewById(R.id.btnEdit);

        // Every slot has two triggers, its edit button and the thumbnail itself. Both pass the
        // slot's current flag and its index, which becomes the request code.
        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is read at the moment of the click, so it reflects any change made by
                // onActivityResult, HttpInfo or a removal.
                selectImage(flagPrePhoto, 1);
            }
        });

        ImageButton btnEdit2 = (ImageButton) rootView.findViewById(R.id.btnEdit2);

        btnEdit2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto2, 2);
            }
        });

        ImageButton btnEdit3 = (ImageButton) rootView.findViewById(R.id.btnEdit3);

        btnEdit3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto3, 3);
            }
        });

        ImageButton btnEdit4 = (ImageButton) rootView.findViewById(R.id.btnEdit4);

        btnEdit4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto4, 4);
            }
        });

        ImageButton btnEdit5 = (ImageButton) rootView.findViewById(R.id.btnEdit5);

        btnEdit5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto5, 5);
            }
        });

        user_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto, 1);
            }
        });

        user_photo2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto2, 2);
            }
        });

        user_photo3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto3, 3);
            }
        });

        user_photo4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto4, 4);
            }
        });

        user_photo5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectImage(flagPrePhoto5, 5);
            }
        });

        // The form is prefilled only when the device is online. Otherwise the confirm button
        // finishes the whole activity, so the form never stays open without its server data.
        if (App2Function.jbIsOnline(getActivity())) {
            HttpInfo httpInfo = new HttpInfo();
            httpInfo.execute();
        } else {
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .show();
        }

        return rootView;
    }

    /**
     * The request codes 1 to 5 match the slot indexes used by selectImage. The result code is not
     * consulted: any non-null intent fills the slot, and a null intent leaves the slot as it was.
     * Any other code is passed to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // photo_image is the value later sent as talk_image. photo_url is only used to
                    // load the 200x200 center-cropped, bordered thumbnail.
                    talk_image = data.getStringExtra("photo_image");
                    flagPrePhoto = true;
                    Picasso.with(getActivity()).load(data.getStringExtra("photo_url")).resize(200, 200).centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
                }
                break;
            case 2:
                if (data != null) {
                    talk_image2 = data.getStringExtra("photo_image");
                    flagPrePhoto2 = true;
                    Picasso.with(getActivity()).load(data.getStringExtra("photo_url")).resize(200, 200).centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo2);
                }
                break;
            case 3:
                if (data != null) {
                    talk_image3 = data.getStringExtra("photo_image");
                    flagPrePhoto3 = true;
                    Picasso.with(getActivity()).load(data.getStringExtra("photo_url")).resize(200, 200).centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo3);
                }
                break;
            case 4:
                if (data != null) {
                    talk_image4 = data.getStringExtra("photo_image");
                    flagPrePhoto4 = true;
                    Picasso.with(getActivity()).load(data.getStringExtra("photo_url")).resize(200, 200).centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo4);
                }
                break;
            case 5:
                if (data != null) {
                    talk_image5 = data.getStringExtra("photo_image");
                    flagPrePhoto5 = true;
                    Picasso.with(getActivity()).load(data.getStringExtra("photo_url")).resize(200, 200).centerCrop()
                            .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo5);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Loads the placeholder image from the image server into slot 1 with the same resize, crop and
     * border as a real photo. blankImage2 to blankImage5 do the same for slots 2 to 5. These
     * methods change only the view; each caller clears the slot's string and flag itself.
     */
    private void blankImage() {
        Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
    }

    private void blankImage2() {
        Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo2);
    }

    private void blankImage3() {
        Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo3);
    }

    private void blankImage4() {
        Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo4);
    }

    private void blankImage5() {
        Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo5);

    }

    /**
     * The parameter shadows the field of the same name, so the code below writes the fields
     * through TalkCoin2Fr.this. A filled slot gets a two-item menu: item 0 opens Photo2Manager
     * with the slot index as request code, and item 1 removes the image. An empty slot opens
     * Photo2Manager directly. For example, if slot 3 holds an image and item 1 is chosen, the view
     * gets the placeholder, talk_image3 becomes "" and flagPrePhoto3 becomes false, so the next
     * tap on slot 3 goes straight to the picker.
     */
    private void selectImage(Boolean flagPrePhoto, final int imageIndex) {
        if (flagPrePhoto) {


            List<String> arr = new ArrayList<String>();
            arr.add(getString(R.string.photo_album_open));
            arr.add(getString(R.string.del_photo));

            CharSequence[] cs = arr.toArray(new CharSequence[arr.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) {
                        Intent intent = new Intent(context, Photo2Manager.class);
                        startActivityForResult(intent, imageIndex);
                    } else if (which == 1) {

                        // The index chooses which view, string and flag to reset. An index outside
                        // 1 to 5 changes nothing.
                        if (imageIndex == 1) {
                            blankImage();
                            talk_image = "";
                            TalkCoin2Fr.this.flagPrePhoto = false;

                        } else if (imageIndex == 2) {
                            blankImage2();
                            talk_image2 = "";
                            TalkCoin2Fr.this.flagPrePhoto2 = false;
                        } else if (imageIndex == 3) {
                            blankImage3();
                            talk_image3 = "";
                            TalkCoin2Fr.this.flagPrePhoto3 = false;
                        } else if (imageIndex == 4) {
                            blankImage4();
                            talk_image4 = "";
                            TalkCoin2Fr.this.flagPrePhoto4 = false;
                        } else if (imageIndex == 5) {
                            blankImage5();
                            talk_image5 = "";
                            TalkCoin2Fr.this.flagPrePhoto5 = false;
                        }

                        dialog.dismiss();
                    }
                }
            });

            builder.show();

        } else {
            Intent intent = new Intent(context, Photo2Manager.class);
            startActivityForResult(intent, imageIndex);
        }
    }

    /**
     * The text must be 2 to 150 characters long, measured by String.length. For example, 1
     * character shows the send_2 notice and puts focus back in the field. 151 characters shows
     * info_150 followed by now_length formatted with the current length. 150 characters passes on
     * to the coin and network step.
     */
    private void saveProcess() {
        content = txtContents.getText().toString();
        if (content.length() < 2) {
            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.send_2)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            txtContents.requestFocus();
                        }
                    })
                    .show();
        } else if (content.length() > 150) {

            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(getString(R.string.info_150) + String.format(getString(R.string.now_length), Integer.toString(txtContents.length())))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {

            // coin is read only once validation has passed, so a rejected attempt leaves the
            // previous value in place.
            coin = String.valueOf(spinnerCoin.getSelectedItem());

            // The network check is repeated here because connectivity may have changed since the
            // form opened. When offline, the dialog only informs the user and the form stays open.
            if (App2Function.jbIsOnline(getActivity())) {
                HttpWrite httpWrite = new HttpWrite();
                httpWrite.execute();
            } else {
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.infor)
                        .setMessage(R.string.internet)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Sends the whole form to consul_write.php. Empty slots go out as "". The device code "A" and
     * app code "CM2" are fixed. The task reads the fields captured by saveProcess and the slot
     * strings as they are at the moment doInBackground runs.
     */
    private class HttpWrite extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("talk_image", talk_image);
            params.put("talk_image2", talk_image2);
            params.put("talk_image3", talk_image3);
            params.put("talk_image4", talk_image4);
            params.put("talk_image5", talk_image5);
            params.put("content", content);
            params.put("talk_coin", coin);
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            // A reply without success or message must not keep the values of an earlier reply.
            success = 0;
            message = "";
            // This call runs on the worker thread. A null result skips parsing and makes
            // onPostExecute show the connection toast.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/consul_write.php", params);

            if (json != null) {
                try {
                    // success is parsed before message. For example, the reply {"success":1} with
                    // no message key sets success to 1, then the missing key throws and message
                    // stays "", so the default registration toast is shown.
                    success = json.getInt("success");
                    message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog is closed before the isAdded check so that it never stays open. UI work
            // is then skipped if the fragment has been detached, because getActivity() may no
            // longer be usable.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!isAdded()) return;

            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {

                // Zero covers an explicit failure and also a reply whose success key was missing
                // or unreadable. In either case the fail dialog shows message, which may be "".
                if (success == 0) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.fail)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    if (message.equals("")) {
                        App2Function.JBToast(getActivity(), "코인 채팅글이 등록 되었습니다.");
                    } else {
                        App2Function.JBToast(getActivity(), message);
                    }

                    // The main activity's fragment is replaced first, and then this host activity
                    // is finished, which returns the user to the updated main screen.
                    MainAc.fragmentReplace(MainAc.FRAGMENT_0);
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Fetches the stored talk from consul_get.php using the member's sno and uuid. Only success is
     * parsed on the worker thread; the talk object is read on the UI thread, where the views can
     * be updated.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("user_sno", App2Function.getMember(context, "user_sno"));
            param.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            param.put("user_device", "A");
            param.put("user_app_code", "CM2");
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/consul_get.php", param);

            if (json != null) {
                try {
                    success = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!isAdded()) return;

            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {

                // Only a success value of exactly 1 fills the form. Any other value puts the
                // placeholder in all five thumbnails but leaves the text, the spinner and the slot
                // fields at their onCreateView defaults.
                if (success == 1) {
                    try {
                        JSONObject talk = json.getJSONObject("talk");
                        txtContents.setText(talk.getString("talk_memo"));

                        // The stored coin string is given to App2Function.selectValue to choose
                        // the matching spinner entry.
                        App2Function.selectValue(spinnerCoin, talk.getString("talk_coin"));

                        // For each slot, an empty talk_onlyN gives a placeholder, a false flag and
                        // "". Otherwise the talk_thumN URL is shown as the thumbnail, and
                        // talk_onlyN becomes the value to resend, so an image the user does not
                        // touch goes back to the server unchanged on submit.
                        if (talk.getString("talk_only").equals("")) {
                            blankImage();
                            flagPrePhoto = false;
                            talk_image = "";
                        } else {
                            Picasso.with(getActivity()).load(talk.getString("talk_thum")).resize(200, 200).centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
                            flagPrePhoto = true;
                            talk_image = talk.getString("talk_only");
                        }

                        if (talk.getString("talk_only2").equals("")) {
                            blankImage2();
                            flagPrePhoto2 = false;
                            talk_image2 = "";
                        } else {
                            Picasso.with(getActivity()).load(talk.getString("talk_thum2")).resize(200, 200).centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo2);
                            flagPrePhoto2 = true;
                            talk_image2 = talk.getString("talk_only2");
                        }

                        if (talk.getString("talk_only3").equals("")) {
                            blankImage3();
                            flagPrePhoto3 = false;
                            talk_image3 = "";
                        } else {
                            Picasso.with(getActivity()).load(talk.getString("talk_thum3")).resize(200, 200).centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo3);
                            flagPrePhoto3 = true;
                            talk_image3 = talk.getString("talk_only3");
                        }

                        if (talk.getString("talk_only4").equals("")) {
                            blankImage4();
                            flagPrePhoto4 = false;
                            talk_image4 = "";
                        } else {
                            Picasso.with(getActivity()).load(talk.getString("talk_thum4")).resize(200, 200).centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo4);
                            flagPrePhoto4 = true;
                            talk_image4 = talk.getString("talk_only4");
                        }

                        if (talk.getString("talk_only5").equals("")) {
                            blankImage5();
                            flagPrePhoto5 = false;
                            talk_image5 = "";
                        } else {
                            Picasso.with(getActivity()).load(talk.getString("talk_thum5")).resize(200, 200).centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo5);
                            flagPrePhoto5 = true;
                            talk_image5 = talk.getString("talk_only5");
                        }


                    } catch (JSONException e) {
                        // A missing key aborts the rest of the fill. Slots already handled keep
                        // their new state, and later slots keep the empty defaults from
                        // onCreateView.
                        e.printStackTrace();
                    }
                } else {
                    blankImage();
                    blankImage2();
                    blankImage3();
                    blankImage4();
                    blankImage5();
                }
            }
        }
    }
}
