/*
 * Files a report through Customer2Center with an attached photo, then checks the validation done
 * on both sides and what the server stores. attachPhoto fakes a gallery pick by registering a
 * generated JPEG under a content URI and delivering it as the pick's result. submit types the text
 * and an email, presses send and steps through the confirm dialog when one appears. The test then
 * compares the stored Inquiry and its file in the shared Db, under the Db's lock.
 */
package kr.solderia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import kr.solderia.app.activi.Customer2Center;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerCenterTest {

    AppHost host = new AppHost().withServer();
    /**
     * Read from the host field above, so it must stay declared after host for this initializer to
     * see the server.
     */
    Db db = host.server.db;

    @After
    public void close() { host.close(); }

    /** Picks a picture in the gallery through the Patio's attach button. */
    void attachPhoto(Activity ac) {
        // The patio's second child holds its buttons, and the second button there is attach.
        // Pressing it must start an ACTION_PICK for a result.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ac.findViewById(R.id.patio)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 64x48 bitmap compressed to JPEG gives the content resolver real image bytes to read
        // behind the URI.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(ac.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpg.toByteArray()));
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Types the content, presses send and, when asked, confirms; returns the alert that follows. */
    AlertDialog submit(Activity ac, String content) {
        ((EditText) ac.findViewById(R.id.txt_contents)).setText(content);
        ((EditText) ac.findViewById(R.id.txtEmail)).setText("minji@example.kr");
        ac.findViewById(R.id.bt_submit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Any message other than the confirm question is a validation alert, which is returned at
        // once without confirming.
        if (!ac.getString(R.string.customer_con2).equals(String.valueOf(shadowOf(ask).getMessage()))) return ask;
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 10 s for a new alert that is neither the confirm question nor the progress
        // dialog shown while sending.
        assertTrue(host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reportFromMoreTabWithPhotoAfterShortContentRefused() {
        Db.Member me = host.member("민지", "F", "25");
        host.attendedToday(me);
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.click(R.id.laySingo);
        Customer2Center ac = host.waitFor(Customer2Center.class);
        assertEquals(ac.getString(R.string.customer_singo), ((TextView) ac.findViewById(R.id.txtMode)).getText().toString());
        attachPhoto(ac);

        // Four characters fail the app's own length check before any confirm is asked.
        assertEquals(ac.getString(R.string.customer_content2), shadowOf(submit(ac, "짧은 글")).getMessage().toString());
        // Padded with spaces, the text passes the app's check. The server trims it back to the
        // same four characters and refuses it for being under six, so nothing is stored.
        AlertDialog refused = submit(ac, "   짧은 글   ");
        assertEquals(ac.getString(R.string.fail), shadowOf(refused).getTitle().toString());
        assertEquals("내용을 6자 이상 입력해 주세요.", shadowOf(refused).getMessage().toString());
        synchronized (db) { assertEquals(0, db.inquiries.size()); }

        // The surrounding spaces are trimmed before storing, and the mode is S for the report
        // entry. No room or second member is attached, and the one file lands under center/<sno>/
        // with a non-empty body.
        AlertDialog answer = submit(ac, "  닉네임 준호 회원이 욕설을 했습니다.  ");
        assertEquals("문의가 접수되었습니다.\n확인 후 빠르게 답변 드리겠습니다.", shadowOf(answer).getMessage().toString());
        synchronized (db) {
            Db.Inquiry q = db.inquiries.get(0);
            assertEquals(me.sno, q.user);
            assertEquals("S", q.mode);
            assertEquals("", q.bang + q.user2);
            assertEquals("닉네임 준호 회원이 욕설을 했습니다.", q.content);
            assertEquals("minji@example.kr", q.email);
            assertEquals(1, q.files.size());
            assertTrue(db.files.get("center/" + me.sno + "/" + q.files.get(0)).length > 0);
        }
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(MainAc.class);
    }
}
