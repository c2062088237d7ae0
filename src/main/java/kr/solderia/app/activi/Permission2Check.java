/*
 * Requests location, camera and storage permissions once, records that the request was answered,
 * and restarts through StartAc. The stored flag is written whatever the user chose, because
 * grantResults is never read. The screen stays up only until the permission result arrives.
 */
package kr.solderia.app.activi;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import kr.solderia.app.R;
import kr.solderia.app.StartAc;

// 최초 실행시 앱 권한 안내. 허용 여부와 관계없이 다시 시작 화면을 거쳐 메인으로 이동
public class Permission2Check extends Base2Ac {

    private static final int PERMISSION_ID = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_check);

        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_ID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored, so only the answer to the request made
        // in onCreate ends this screen.
        if (requestCode != PERMISSION_ID) { return; }

        SharedPreferences.Editor editor = getSharedPreferences("chat_permit", MODE_PRIVATE).edit();
        editor.putString("permit", "Y");
        // commit writes synchronously, so the flag is stored before StartAc is launched.
        editor.commit();

        // 시작 화면이 이벤트/푸시 정보를 다시 받아 메인으로 넘겨준다
        startActivity(new Intent(this, StartAc.class));
        finish();
    }
}
