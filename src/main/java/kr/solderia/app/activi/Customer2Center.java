/*
 * Screen for sending a report, an advertising inquiry or a customer-center message, chosen by the
 * "mode" extra, with optional photos gathered through a Patio attachment view. The submit button
 * checks the text length, asks for confirmation and checks connectivity before it runs
 * HttpUploadTask. That task builds a multipart form from member data, the typed text, optional
 * chat ids and each photo (downscaled by decodeFile and recompressed), then posts it.
 * onPostExecute reads a JSON reply with success and message and shows either the failure or a
 * non-cancelable notice whose button closes the screen. onResume and onPause set and clear
 * MainAc.another while this screen is in front.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andressantibanez.android.patio.Patio;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.AppProgress2Dialog;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class Customer2Center extends Base2Ac implements Patio.PatioCallbacks {
    private EditText txtContents;
    private EditText txtEmail;
    private ImageView user_photo;
    private Patio mPatio;
    public final static int REQUEST_CODE_TAKE_PICTURE = 3000;
    public final static int REQUEST_CODE_ATTACH_PICTURE = 4000;
    private ArrayList<String> photoPaths;
    private JSONObject json;
    /**
     * Static and assigned in onCreate, so it refers to the most recently created instance. The
     * dialogs and the upload task use it as their context.
     */
    public static Context context;
    private AppProgress2Dialog progressDialog;
    private ProgressDialog ringProgressDialog;
    private int count = 0;
    private String mode;
    private String bang_sno;
    private String user_sno2;

    private Button btnSubmit;
    private Bitmap bitmap;
    private int success;
    private String message;
    private Boolean flagPrePhoto;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainAc.another = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_center);

        TextView view = (TextView) findViewById(R.id.txt_page_title);
        view.setText(R.string.title_customer);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        context = this;
        txtContents = (EditText) findViewById(R.id.txt_contents);
        txtEmail = (EditText) findViewById(R.id.txtEmail);

        Intent intent = getIntent();
        mode = intent.getStringExtra("mode"); //B:광고문의, S:신고, C:고객센터
        // With no "mode" extra the screen acts as a report (S). Any value other than S or B is
        // labelled as customer center.
        if (mode == null) mode = "S";

        TextView tv = (TextView) findViewById(R.id.txtMode);
        if (mode.equals("S"))
            tv.setText(getString(R.string.customer_singo));
        else if (mode.equals("B"))
            tv.setText(getString(R.string.customer_content8));
        else
            tv.setText(getString(R.string.customer_content3));

        // Reported from a chat room: the room and the member go with the report.
        bang_sno = intent.getStringExtra("bang_sno");
        // These ids are posted only when non-null. When a user_name extra is present, the label
        // gets a line naming that user above the mode text.
        user_sno2 = intent.getStringExtra("user_sno2");
        if (intent.getStringExtra("user_name") != null)
            tv.setText(getString(R.string.customer_singo_user, intent.getStringExtra("user_name")) + "\n" + tv.getText());

        mPatio = (Patio) findViewById(R.id.patio);
        mPatio.setCallbacksListener(this);

        btnSubmit = (Button) findViewById(R.id.bt_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check counts untrimmed characters, so five letters plus a space pass.
                // Shorter text shows a notice whose button moves focus back to the contents field.
                if (txtContents.getText().toString().length() < 6) {
                    new AlertDialog.Builder(Customer2Center.context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.customer_content2)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    txtContents.requestFocus();
                                }
                            }).show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Customer2Center.context, AlertDialog.THEME_HOLO_LIGHT);
                    alertDialog.setTitle(R.string.confirm);
                    alertDialog.setMessage(getString(R.string.customer_con2));
                    alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked only after the user confirms. When offline
                            // nothing is sent and the text stays in place for another try.
                            if (App2Function.jbIsOnline(Customer2Center.this)) {
                                new HttpUploadTask().execute();
                            } else {
                                new AlertDialog.Builder(Customer2Center.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.internet)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        }
                    });
                    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();                                                                   // SHOW THE DIALOG
                }
            }
        });

    }

    /**
     * Patio callback. The request code routes the camera result back to handleTakePictureResult in
     * onActivityResult.
     */
    public void onTakePictureClick() {
        startActivityForResult(mPatio.getTakePictureIntent(), REQUEST_CODE_TAKE_PICTURE);
    }

    public void onAddPictureClick() {
        startActivityForResult(mPatio.getAttachPictureIntent(), REQUEST_CODE_ATTACH_PICTURE);
    }

    /**
     * Only RESULT_OK results are handed to Patio, so cancelled picks and captures leave the
     * attachment list unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ATTACH_PICTURE) {
            mPatio.handleAttachPictureResult(data);
        }

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TAKE_PICTURE) {
            mPatio.handleTakePictureResult(data);
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. Halving stops as soon as either side drops below 2000. For
     * example, 4000x3000 halves once to 2000x1500 and gives scale 2, while 1500x5000 keeps scale
     * 1.
     */
    public Bitmap decodeFile(String filePath) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);

        // The new size we want to scale to
        final int IMAGE_MAX_SIZE = 2000;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp < IMAGE_MAX_SIZE || height_tmp < IMAGE_MAX_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeFile(filePath, o2);
    }

    MultipartEntity entity;

    private class HttpUploadTask extends AsyncTask<String, Void, String> {
        String sResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            ringProgressDialog = new ProgressDialog(Customer2Center.this, AlertDialog.THEME_HOLO_LIGHT);
            ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ringProgressDialog.setTitle("");
            ringProgressDialog.setMessage(getString(R.string.http_ing));
            ringProgressDialog.setCancelable(false);
            ringProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Charset chars = Charset.forName("UTF-8");
            String uri_change;
            String uri = App2Function.getServerUrl(context, "app2");
            uri_change = uri + "/chat/customer_center.php";

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            try {
                StringBody user_sno = new StringBody(App2Function.getMember(context, "user_sno"), chars);
                StringBody user_uuid = new StringBody(App2Function.getMember(context, "user_uuid"), chars);
                // Fixed device ("A") and app code ("CM2") values that the server receives along
                // with every submission.
                StringBody user_device = new StringBody("A", chars);

                StringBody content = new StringBody(txtContents.getText().toString().trim(), chars);
                StringBody email = new StringBody(txtEmail.getText().toString().trim(), chars);
                StringBody mode_send = new StringBody(mode, chars);
                StringBody apps = new StringBody("CM2", chars);

                entity.addPart("user_sno", user_sno);
                entity.addPart("user_uuid", user_uuid);

                entity.addPart("content", content);
                entity.addPart("email", email);
                entity.addPart("mode", mode_send);
                entity.addPart("user_device", user_device);
                entity.addPart("user_app_code", apps);
                if (bang_sno != null) entity.addPart("bang_sno", new StringBody(bang_sno, chars));
                if (user_sno2 != null) entity.addPart("user_sno2", new StringBody(user_sno2, chars));

                // A null list means nothing is attached, and only the form fields are sent.
                photoPaths = mPatio.getThumbnailsPaths();
                if (photoPaths != null) {
                    int cnt = 0;
                    for (String file : photoPaths) {
                        Bitmap bitmap = decodeFile(file);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        // Starts at quality 100 and drops by 10 per pass while the integer KB
                        // count is over 400. An 820 KB result at 100 is recompressed at 90, then
                        // 80, and so on until it fits.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        int quality = 100;
                        while (byteArrayOutputStream.toByteArray().length / 1024 > 400) {  //Loop till image is compressed to 400 KB
                            quality -= 10;
                            byteArrayOutputStream.reset();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                        }

                        byte[] data = byteArrayOutputStream.toByteArray();
                        // Every image goes under the same field name bf_file[], named 0.jpg, 1.jpg
                        // and so on in list order.
                        ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", cnt + ".jpg");
                        entity.addPart("bf_file[]", bab);
                        cnt++;
                    }
                }

                // If building a StringBody throws, this line is skipped and the task returns null,
                // which leads to the network toast.
                sResponse = App2Function.multipost(uri_change, entity);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return sResponse;
        }

        @Override
        protected void onPostExecute(String sResponse) {

            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }

            // A null response, whether from the post or from an encoding failure, shows a
            // connection toast and keeps the screen open.
            if(sResponse == null){
                App2Function.Toast(Customer2Center.this, getString(R.string.internet_nogood));
                return;
            }

            try {
                if (sResponse != null) {

                    // Malformed JSON or a missing success or message key is caught below and shown
                    // as a toast of the exception message.
                    JSONObject jobj = new JSONObject(sResponse);
                    int success =  jobj.getInt("success");
                    String message = jobj.getString("message");
                    // A success of 0 shows the server message as plain text. Any other value
                    // renders it as HTML in a non-cancelable dialog whose confirm button finishes
                    // the screen.
                    if (success == 0) {

                        new AlertDialog.Builder(Customer2Center.context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.fail).setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) { }
                                }).show();

                    } else {
                        new AlertDialog.Builder(Customer2Center.context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(Html.fromHtml(message)).setCancelable( false )
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) { finish(); }
                                }).show();
                    }

                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }

        }
    }


}
